/*
 * Routes a tapped PDF link either to an external app through an ACTION_VIEW intent or to a page of
 * the same PDFView.
 */
package app.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.github.barteksc.pdfviewer.PDFView;

import app.link.LinkRequest;

public class PdfLinkHandler implements LinkListener {
    public static final String TAG = "a";

    public PDFView pdfView;

    public PdfLinkHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    @Override
    public void handleLink(final LinkRequest request) {

        String uri = request.getLink().getUri();
        Integer pageNumber = request.getLink().getPageIndex();

        // A non-empty URI takes precedence over the page index, and a link with neither a URI nor
        // a page index is ignored.
        if (!(uri == null) && !uri.isEmpty()) {
            openUri(uri);
        } else if (pageNumber != null) {
            gotoPage(pageNumber);
        }
    }

    public final void gotoPage(int pageNumber) {
        pdfView.jumpTo(pageNumber);
    }

    public final void openUri(String uri) {
        Uri webPage = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);

        Context context = pdfView.getContext();
        PackageManager packageManager = context.getPackageManager();
        // Checking for a handling activity first avoids ActivityNotFoundException. With no such
        // activity, the link is only logged.
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        } else {
            Log.w(TAG, "No activity found for URI: " + uri);
        }
    }
}
