package download;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import http.HttpRequest;

/**
 * Downloads the document behind a URL into the app's cache folder, e.g. a legal page that is a
 * PDF file, which the web view does not show (XwWidgetWebView hands such links on instead of
 * loading them).
 */
public class DownloadTask implements Callable<File> {

    public final Context context;
    public final String url;

    public DownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * @return   the downloaded file, or null when the server did not answer with the document
     */
    @Override
    public File call() throws Exception {
        // This does network I/O, so call() must run off the main thread, for example through an
        // executor.
        final HttpURLConnection connection = new HttpRequest(new URL(url)).openConnection("GET");

        try {
            // Any status other than 200 gives null and writes no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // The file is named after the document, so each download replaces the previous copy.
            final File file = new File(context.getCacheDir(), URLUtil.guessFileName(url, null, connection.getContentType()));

            // If copying fails, the exception propagates and a partial file can stay in the cache.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            return file;
        } finally {
            // Runs on every path, including the null return and exceptions.
            connection.disconnect();
        }
    }
}
