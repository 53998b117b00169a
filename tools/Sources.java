// Single-file Java program (run with: java tools/Sources.java ...), called from Maven by exec-maven-plugin.
// Copies src/main/java into target/generated-sources/app, leaving out the files named in left-out.txt
// (one path a line, relative to src/main/java; '#' starts a comment). With --all true nothing is left out,
// so that the remaining errors of the whole tree can be counted.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

public class Sources {
  public static void main(String[] a) throws IOException {
    Map<String, String> o = new HashMap<>();
    for (int i = 0; i < a.length; i += 2) o.put(a[i].replaceFirst("^--", ""), a[i + 1]);
    Path base = Paths.get(o.get("basedir")).toAbsolutePath().normalize();
    Path src = base.resolve("src/main/java"), out = base.resolve("target/generated-sources/app");
    Set<String> leftOut = new HashSet<>();
    if (!"true".equals(o.get("all")))
      for (String l : Files.readAllLines(base.resolve("left-out.txt"))) {
        String f = l.replaceFirst("#.*", "").trim();
        if (!f.isEmpty()) leftOut.add(f);
      }
    if (Files.exists(out))
      try (Stream<Path> s = Files.walk(out)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    int n = 0;
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String rel = src.relativize(f).toString().replace('\\', '/');
        if (leftOut.contains(rel)) continue;
        Path t = out.resolve(rel);
        Files.createDirectories(t.getParent());
        Files.copy(f, t);
        n++;
      }
    }
    System.out.printf("Sources: %d files in the build, %d left out%n", n, leftOut.size());
  }
}
