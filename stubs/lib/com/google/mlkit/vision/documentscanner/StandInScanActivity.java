// Part of the stand-in for ML Kit's document scanner (it runs in Google Play services, which no
// registry serves here; this class is the stand-in's own and has no counterpart in ML Kit): the screen
// that GmsDocumentScanner's start intent opens. With no camera to capture from, it writes what a
// user would have scanned, one blank A4 page, as a PDF file in the cache folder and returns it at
// once. It must be declared in the app's manifest.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StandInScanActivity extends Activity {

    static final String EXTRA_WANTS_PDF = "com.google.mlkit.vision.documentscanner.WANTS_PDF";
    static final String EXTRA_PAGE_COUNT = "com.google.mlkit.vision.documentscanner.PAGE_COUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays in this package, so the file URI may travel in it.
        Intent data = new Intent().setPackage(getPackageName()).putExtra(EXTRA_PAGE_COUNT, 1);
        try {
            if (getIntent().getBooleanExtra(EXTRA_WANTS_PDF, true)) {
                File folder = new File(getCacheDir(), "document_scans");
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                File file = new File(folder, "scan_" + System.currentTimeMillis() + ".pdf");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(blankPagePdf());
                }
                data.setData(Uri.fromFile(file));
            }
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            // Not RESULT_CANCELED: the caller tells a failed scan from one the user left.
            setResult(RESULT_FIRST_USER);
        }
        finish();
    }

    /** A PDF file of one empty A4 page (595 x 842 points). */
    static byte[] blankPagePdf() {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << >> /Contents 4 0 R >>",
            "<< /Length 0 >>\nstream\n\nendstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
