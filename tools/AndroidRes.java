// Single-file Java program (run with: java tools/AndroidRes.java ...), called from Maven by exec-maven-plugin.
// Does what AGP would do for a Robolectric unit test, with Debian's aapt (aapt1):
//  1. unzips every .aar (copied by maven-dependency-plugin) and puts classes.jar + libs/*.jar contents on the
//     classpath by extracting them into target/classes (main) or target/test-classes (test-only aars);
//  2. rewrites each AAR's res/ so aapt1 + framework-res API 29 accepts it (see fixXml);
//  3. runs aapt package -> resources apk + R.java for the app and every library package that has resources;
//  4. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Shared static state ties the steps together, so their order matters: main fills fwRes and
 * fwAttrs from the framework dump and macros from every library before any resource file is
 * rewritten, and fixXml fills log and droppedStyleableAttrs, which writeRClasses and the final
 * report read after aapt has run.
 */
public class AndroidRes {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final int MAX_API = 29; // framework-res.apk from Debian's android-framework-res
  /**
   * fwRes holds "type/name" for every framework resource in the dump and fwAttrs only the attr
   * names; unknownFwRef, fixXml and fixElement test against them, so with either one empty every
   * android: reference would be dropped.
   */
  static Set<String> fwAttrs = new HashSet<>(), fwRes = new HashSet<>();
  /**
   * Macro name to trimmed body, taken from every main library; a later library overwrites an
   * earlier macro of the same name.
   */
  static Map<String, String> macros = new HashMap<>();
  static List<String> log = new ArrayList<>();
  /**
   * Each entry is the styleable name with dots turned into underscores, plus the attr name without
   * its "android:" prefix, which is how writeRClasses builds field names from it.
   */
  static List<String[]> droppedStyleableAttrs = new ArrayList<>(); // {styleable, attr}

  public static void main(String[] a) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Arguments come in "--key value" pairs: an odd count throws ArrayIndexOutOfBoundsException, a
    // repeated key keeps its last value, and a missing basedir fails in Paths.get.
    for (int i = 0; i < a.length; i += 2) o.put(a[i].replaceFirst("^--", ""), a[i + 1]);
    Path base = Paths.get(o.get("basedir")).toAbsolutePath().normalize();
    Path target = base.resolve("target");
    Path work = target.resolve("android");
    Path aarMain = target.resolve("aar/main"), aarTest = target.resolve("aar/test");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path gen = target.resolve("generated-sources/aapt");
    Path testRes = target.resolve("generated-test-resources/android");
    String framework = o.get("framework");
    String aapt = o.getOrDefault("aapt", "aapt");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path appAssets = base.resolve("src/main/assets");

    long t0 = System.currentTimeMillis();
    // work and gen are emptied on each run so stale unpacked libraries or R files cannot survive;
    // classes and test-classes are kept, and jar contents overwrite them in place.
    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen); Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    // framework resources known to aapt1's -I (API 29)
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    // Group 1 is the resource type and group 2 the name, so a line holding
    // "android:attr/textColor:" adds "attr/textColor" to fwRes and "textColor" to fwAttrs.
    Pattern spec = Pattern.compile("spec resource 0x\\w+ android:([\\w-]+)/([\\w.]+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (m.find()) { fwRes.add(m.group(1) + "/" + m.group(2)); if (m.group(1).equals("attr")) fwAttrs.add(m.group(2)); }
      }
    }
    // The output is read to the end before waitFor so aapt cannot block on a full pipe; an empty
    // attr set also counts as failure, because every android: attribute would then be dropped.
    if (p.waitFor() != 0 || fwAttrs.isEmpty()) throw new IllegalStateException("aapt dump resources failed");

    // 1. unzip aars; classes go on the classpath
    List<Path> libDirs = new ArrayList<>();
    // Each pair is an AAR folder and the class folder its jars unpack into; a folder that is
    // absent is skipped.
    for (Path[] pair : new Path[][] {{aarMain, classes}, {aarTest, testClasses}}) {
      if (!Files.isDirectory(pair[0])) continue;
      List<Path> aars;
      // Sorting fixes the order of extraction, and so which AAR wins when two write the same class
      // or asset file.
      try (Stream<Path> s = Files.list(pair[0])) { aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        Path dir = work.resolve("aars").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        unzip(aar, dir, n -> true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
          try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path j : jars)
          unzip(j, pair[1], n -> n.endsWith(".class") && !n.endsWith("module-info.class") || n.startsWith("META-INF/") && n.endsWith(".kotlin_module"));
        // Only main AARs give resources and assets; test AARs give classes alone. The == test
        // works because pair[0] is the same Path object as aarMain.
        if (pair[0] == aarMain) libDirs.add(dir);
      }
    }

    // 2. rewrite library resources for aapt1
    for (Path lib : libDirs) collectMacros(lib.resolve("res"));
    List<String> resArgs = new ArrayList<>();
    List<String> packages = new ArrayList<>();
    Path assets = work.resolve("assets");
    Files.createDirectories(assets);
    // App assets are copied first and each library's after, so a library file replaces an app
    // asset of the same path, and among libraries the last in sorted order wins.
    if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
    for (Path lib : libDirs) {
      Path res = lib.resolve("res");
      if (Files.isDirectory(lib.resolve("assets"))) copyTree(lib.resolve("assets"), assets);
      Path rtxt = lib.resolve("R.txt");
      // A library with neither a res folder nor a non-empty R.txt adds nothing but its assets.
      if (!Files.isDirectory(res) && !(Files.exists(rtxt) && Files.size(rtxt) > 0)) continue;
      // A non-empty R.txt puts the manifest's package on the list once; readString throws if the
      // AAR has no AndroidManifest.xml.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
      }
      // A library with R.txt but no res still gets an R class, but no -S folder.
      if (!Files.isDirectory(res)) continue;
      Path out = work.resolve("res").resolve(lib.getFileName());
      fixResDir(res, out);
      resArgs.add("-S"); resArgs.add(out.toString());
    }

    // 3. aapt1
    Path apk = work.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString(), "-A", assets.toString()));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    cmd.addAll(resArgs);
    // R.java only for the app package (--extra-packages would write a full 2.5 MB copy per library package)
    Path rtmp = work.resolve("r");
    // The -J value is swapped for the temporary folder, so aapt's raw R.java lands there and only
    // the edited copy from writeRClasses reaches gen.
    cmd.set(cmd.indexOf("-J") + 1, rtmp.toString());
    Files.createDirectories(rtmp);
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process ap = new ProcessBuilder(cmd).inheritIO().start();
    if (ap.waitFor() != 0) throw new IllegalStateException("aapt failed, command in " + work.resolve("aapt-command.txt"));
    // the app's own second R package (the document scanner) is served like a library package
    for (String extra : o.getOrDefault("extra-r-packages", "").split(","))
      if (!extra.isBlank() && !packages.contains(extra.trim())) packages.add(extra.trim());
    // extract gives null when the manifest has no package attribute, and writeRClasses then throws
    // on replace.
    writeRClasses(rtmp, gen, extract(Files.readString(manifest), "package=\"([^\"]+)\""), packages);

    // 4. Robolectric's test config, as AGP writes it (includeAndroidResources = true)
    Path cfg = testRes.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    String appPackage = extract(Files.readString(manifest), "package=\"([^\"]+)\"");
    // The paths are absolute, since base was made absolute and normalized.
    Files.writeString(cfg, "android_resource_apk=" + apk + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_merged_assets=" + assets + "\n"
        + "android_custom_package=" + appPackage + "\n");
    Files.write(work.resolve("sanitize.log"), log);
    System.out.printf("AndroidRes: %d aars, %d R packages, %d res edits (see %s), %d ms%n",
        libDirs.size(), packages.size() + 1, log.size(), work.resolve("sanitize.log"), System.currentTimeMillis() - t0);
  }

  /** App R with non-final nested classes; each library package gets an R whose nested classes extend the app's,
   *  so library bytecode (getstatic androidx/core/R$attr.x) resolves the field through the superclass. */
  static void writeRClasses(Path rtmp, Path gen, String appPackage, List<String> libPackages) throws IOException {
    Path appR = rtmp.resolve(appPackage.replace('.', '/')).resolve("R.java");
    // Only the nested classes lose final, so library R classes can extend them; the top-level R
    // and every field stay final.
    String r = Files.readString(appR).replace("public static final class ", "public static class ");
    // styleable indexes for framework attrs that API 29 lacks (e.g. ColorStateListItem_android_lStar): library code
    // still reads them, so alias them to the same-named library attr (lStar) when there is one
    StringBuilder extra = new StringBuilder();
    for (String[] d : droppedStyleableAttrs) {
      // For the entry {"ColorStateListItem", "lStar"}, alias is ColorStateListItem_lStar and field
      // is ColorStateListItem_android_lStar.
      String alias = d[0] + "_" + d[1], field = d[0] + "_android_" + d[1];
      // The same pair can be recorded more than once, from several libraries; only the first is
      // added.
      if (extra.indexOf(" " + field + " =") >= 0) continue;
      Matcher am = Pattern.compile(" " + alias + " = (\\d+);").matcher(r);
      // The new field takes the alias's index, so library code reading the android_ field reads
      // the library attr's slot; when aapt already wrote the field, nothing is added.
      if (am.find() && !r.contains(" " + field + " =")) {
        extra.append("        public static final int ").append(field).append(" = ").append(am.group(1)).append(";\n");
        log.add("R alias " + field + " = " + alias);
      } else if (!r.contains(" " + field + " =")) log.add("WARNING: no R field " + field);
    }
    if (extra.length() > 0)
      r = r.replaceFirst("(public static class styleable \\{\\n)", "$1" + Matcher.quoteReplacement(extra.toString()));
    Path out = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, r);
    List<String> nested = new ArrayList<>();
    // Nested class names are taken from the edited text, where every nested class now reads
    // "public static class".
    Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
    while (m.find()) nested.add(m.group(1));
    for (String pkg : libPackages) {
      // The app package is skipped so its full R is not overwritten by a subclass-only one.
      if (pkg.equals(appPackage)) continue;
      StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** generated by tools/AndroidRes.java */\npublic final class R {\n");
      // With app package a.b this writes, e.g., "public static final class attr extends a.b.R.attr
      // {}", one such line per nested class of the app R.
      for (String n : nested) sb.append("  public static final class ").append(n).append(" extends ").append(appPackage).append(".R.").append(n).append(" {}\n");
      sb.append("}\n");
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString());
    }
  }

  /**
   * Returns group 1 of the first match, or null when nothing matches.
   */
  static String extract(String s, String re) { Matcher m = Pattern.compile(re).matcher(s); return m.find() ? m.group(1) : null; }

  // res dirs with qualifier -vNN, NN > MAX_API, are dropped: the framework aapt1 links against lacks their attrs
  static int apiOf(String dirName) {
    // The number must end at a dash or at the end of the name: "values-v31" gives 31,
    // "layout-v21-land" gives 21, and a folder without -vNN gives 0 and is kept.
    Matcher m = Pattern.compile("-v(\\d+)(?:-|$)").matcher(dirName);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  /**
   * Only values/values.xml is read; [^<]* means a macro whose body holds markup is not taken.
   */
  static void collectMacros(Path res) throws IOException {
    Path v = res.resolve("values/values.xml");
    if (!Files.exists(v)) return;
    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(v));
    while (m.find()) macros.put(m.group(1), m.group(2).trim());
  }

  static void fixResDir(Path res, Path out) throws Exception {
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path d : dirs) {
      String dn = d.getFileName().toString();
      // The whole folder is skipped, so none of its files reach aapt.
      if (apiOf(dn) > MAX_API) { log.add("drop dir " + res.relativize(d) + " of " + res.getParent().getFileName()); continue; }
      Path od = out.resolve(dn);
      Files.createDirectories(od);
      List<Path> files;
      try (Stream<Path> s = Files.list(d)) { files = s.sorted().collect(Collectors.toList()); }
      for (Path f : files) {
        // Only .xml files are rewritten; any other file is copied unchanged.
        if (f.toString().endsWith(".xml")) fixXml(f, od, dn);
        else Files.copy(f, od.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static final Pattern FW_REF = Pattern.compile("[@?]android:(?:([\\w-]+)/)?([\\w.]+)");

  /** true if the value refers to a framework resource that API 29 lacks */
  static boolean unknownFwRef(String v) {
    Matcher m = FW_REF.matcher(v);
    while (m.find()) {
      // A reference without a type, as in "?android:x", is looked up as an attr.
      String type = m.group(1) == null ? "attr" : m.group(1);
      // Style and id references are never checked, so they never cause a drop.
      if (type.equals("style") || type.equals("id")) continue;
      if (!fwRes.contains(type + "/" + m.group(2))) return true;
    }
    return false;
  }

  static String expandMacros(String v) {
    // Up to five rounds expand macros that refer to other macros; an unknown macro is left as
    // written, and a cycle simply stops after the fifth round.
    for (int i = 0; i < 5 && v.contains("@macro/"); i++) {
      Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(v);
      StringBuffer sb = new StringBuffer();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      v = sb.toString();
    }
    return v;
  }

  static void fixXml(Path f, Path od, String dirName) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(f.toFile());
    String where = f.getParent().getParent().getParent().getFileName() + "/" + dirName + "/" + f.getFileName();
    boolean values = dirName.startsWith("values");
    Element root = doc.getDocumentElement();
    if (values) {
      // children returns a list made before the loop, so removing or replacing elements inside it
      // skips no sibling.
      for (Element e : children(root)) {
        String tag = e.getTagName();
        // Macros are already expanded from the map, so their declarations are removed.
        if (tag.equals("macro")) { root.removeChild(e); continue; }
        if (tag.equals("id")) { // aapt1: <id name=x/> -> <item type="id" name=x/>
          Element item = doc.createElement("item");
          item.setAttribute("type", "id"); item.setAttribute("name", e.getAttribute("name"));
          root.replaceChild(item, e); continue;
        }
        if (tag.equals("declare-styleable")) {
          for (Element at : children(e)) {
            String n = at.getAttribute("name");
            if (!n.startsWith("android:")) continue;
            // substring(8) strips "android:"; an attr the framework lacks is removed from the
            // styleable and recorded for the R aliases.
            if (!fwAttrs.contains(n.substring(8))) {
              e.removeChild(at); log.add("drop styleable attr " + n + " in " + where);
              droppedStyleableAttrs.add(new String[] {e.getAttribute("name").replace('.', '_'), n.substring(8)});
              continue;
            }
            // re-declaring a framework attr with format/enum is an error in aapt1
            at.removeAttribute("format");
            while (at.getFirstChild() != null) at.removeChild(at.getFirstChild());
          }
          continue;
        }
        // A top-level declaration of an android: attr is removed.
        if (tag.equals("attr") && e.getAttribute("name").startsWith("android:")) { root.removeChild(e); continue; }
        if (tag.equals("style")) {
          for (Element it : children(e)) {
            String n = it.getAttribute("name");
            String v = expandMacros(it.getTextContent());
            if (!v.equals(it.getTextContent())) it.setTextContent(v);
            // && binds tighter than ||: the item goes if it names an unknown framework attr or its
            // value refers to an unknown framework resource.
            if (n.startsWith("android:") && !fwAttrs.contains(n.substring(8)) || unknownFwRef(v)) {
              e.removeChild(it); log.add("drop style item " + n + "=" + v.trim() + " in " + where);
            }
          }
          String parent = e.getAttribute("parent");
          if (!parent.isEmpty() && unknownFwRef(parent.startsWith("@") ? parent : "@" + parent)) { /* styles are not checked */ }
          continue;
        }
        // For example <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
        // name="w">50%</item>.
        if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) { // aapt1: no fraction in <dimen>
          Element item = doc.createElement("item");
          item.setAttribute("type", "dimen"); item.setAttribute("format", "fraction");
          item.setAttribute("name", e.getAttribute("name")); item.setTextContent(e.getTextContent().trim());
          root.replaceChild(item, e); log.add("fraction dimen " + e.getAttribute("name") + " in " + where); continue;
        }
        String v = e.getTextContent();
        String nv = expandMacros(v);
        if (!nv.equals(v)) e.setTextContent(nv);
        // Only an element without child elements is dropped for an unknown framework reference;
        // containers such as arrays are kept.
        if (children(e).isEmpty() && unknownFwRef(nv)) { root.removeChild(e); log.add("drop value " + tag + " " + e.getAttribute("name") + "=" + nv.trim() + " in " + where); }
      }
    } else {
      // One counter per file, shared through the recursion, so inline resources are named
      // file__inline0, file__inline1 and so on.
      int[] counter = {0};
      fixElement(doc, root, f, od, where, counter);
    }
    write(doc, od.resolve(f.getFileName()));
  }

  static void fixElement(Document doc, Element e, Path f, Path od, String where, int[] counter) throws Exception {
    NamedNodeMap attrs = e.getAttributes();
    // Walking the attributes backwards keeps removal from shifting the indexes still to be
    // visited.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr at = (Attr) attrs.item(i);
      String v = expandMacros(at.getValue());
      // aapt1 wants ids declared (@+id) before use; aapt2 does not
      if (v.startsWith("@id/")) v = "@+id/" + v.substring(4);
      if (!v.equals(at.getValue())) at.setValue(v);
      // && binds tighter than ||: an android: attribute the framework lacks, or any value with an
      // unknown framework reference, removes the attribute.
      if (ANDROID_NS.equals(at.getNamespaceURI()) && !fwAttrs.contains(at.getLocalName()) || unknownFwRef(v)) {
        e.removeAttributeNode(at); log.add("drop attribute " + at.getName() + "=" + v + " in " + where);
      }
    }
    for (Element c : children(e)) {
      if (AAPT_NS.equals(c.getNamespaceURI()) && c.getLocalName().equals("attr")) {
        // inline resource (aapt2 feature): extract into its own file, as aapt2 does
        Element inner = children(c).get(0);
        String base = f.getFileName().toString().replaceFirst("\\.xml$", "");
        String name = base + "__inline" + (counter[0]++);
        Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element copy = (Element) nd.importNode(inner, true);
        nd.appendChild(copy);
        // The copied subtree loses the namespace declaration of its old root, so xmlns:android is
        // added when it is missing.
        if (copy.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "android") == null)
          copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
        // The inline file is fixed with its own name as base, so one nested inside foo__inline0
        // becomes foo__inline0__inline1, the counter going on.
        fixElement(nd, copy, od.resolve(name + ".xml"), od, where, counter);
        write(nd, od.resolve(name + ".xml"));
        String attrName = c.getAttribute("name"); // e.g. android:drawable
        // The resource type is the output folder name before its first dash: "drawable-v21" gives
        // drawable.
        String type = od.getFileName().toString().replaceFirst("-.*", "");
        // An android: attribute is set in the Android namespace; any other name is set as a plain
        // attribute.
        if (attrName.startsWith("android:")) e.setAttributeNS(ANDROID_NS, attrName, "@" + type + "/" + name);
        else e.setAttribute(attrName, "@" + type + "/" + name);
        e.removeChild(c);
        log.add("extract inline " + attrName + " -> @" + type + "/" + name + " in " + where);
      } else {
        fixElement(doc, c, f, od, where, counter);
      }
    }
  }

  static List<Element> children(Node n) {
    List<Element> l = new ArrayList<>();
    // Only element nodes are kept, and the list is a snapshot made before any change.
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
    return l;
  }

  static void write(Document doc, Path out) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    try (OutputStream os = Files.newOutputStream(out)) { t.transform(new DOMSource(doc), new StreamResult(os)); }
  }

  interface NameFilter { boolean accept(String n); }

  static void unzip(Path zip, Path dir, NameFilter filter) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // Directory entries and names the filter rejects are skipped.
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        Path out = dir.resolve(e.getName()).normalize();
        // An entry whose path would leave dir, such as one with "../", is skipped.
        if (!out.startsWith(dir.normalize())) continue;
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        // The relative path is resolved as a string, so each file keeps its place under to.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts children before their parents, so every directory is empty when it is
      // deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
