/*
 * Small stateless Android helpers: converting dp to pixels, choosing a BitmapFactory sample size,
 * reading EXIF orientation, and checking the network and whether an activity is still alive. Each
 * method is static and stands alone.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

@SuppressWarnings({"FieldMayBeFinal", "deprecation"})
public abstract class ImageUtils {
    // Scales by the display density of the context's resources, and the cast truncates the result
    // toward zero.
    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // Caps the larger requested side at 2048, where 0 means no request, then raises inSampleSize
    // one step at a time and re-reads the bounds until the reported longer edge fits. For example,
    // a 5000 px edge with a limit of 2048 still reports 2500 at sample size 2, so the loop
    // continues. A file that cannot be decoded reports -1 and returns 1. The options come back
    // with inJustDecodeBounds still true, so the caller must reset it before a real decode.
    public static int computeSampleSize(BitmapFactory.Options options, String fileName,
                                        int requestedWidth, int requestedHeight) {
        int maxSize = 2048;
        if (requestedWidth > requestedHeight) {
            if (requestedWidth < maxSize && requestedWidth != 0) {
                maxSize = requestedWidth;
            }
        } else {
            if (requestedHeight >= maxSize || requestedHeight == 0) {
                requestedHeight = maxSize;
            }
            maxSize = requestedHeight;
        }

        int originalWidth;
        int originalHeight;

        int sampleSize = 1;

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(fileName, options);
        originalWidth = options.outWidth;
        originalHeight = options.outHeight;
        int maxDim = originalWidth <= originalHeight ? originalHeight : originalWidth;

        while (maxDim > maxSize) {
            sampleSize++;

            options.inSampleSize = sampleSize;
            BitmapFactory.decodeFile(fileName, options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
            maxDim = originalWidth <= originalHeight ? originalHeight : originalWidth;
        }

        return sampleSize;
    }

    /**
     * Returns the EXIF orientation from a media file (image) on disk
     *
     * @param theUrl Absolute path to the media file (e.g., /mnt/sdcard/myImage.jpg)
     * @return one of EXIF orientation represented as an integer, or -1 if it cannot be read.
     */
    public static int readExifOrientation(String theUrl) {
        int orientation = -1;

        ExifInterface exif;

        try {
            exif = new ExifInterface(theUrl);
            orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        } catch (IOException e) {
            // Handle any errors
            e.printStackTrace();
        }

        return orientation;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // A null active network means there is no default network, which counts as offline;
            // the deprecation suppression on the class covers this API.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo == null) {
                return false;
            }

            return activeNetworkInfo.isConnected();
        }

        return false;
    }

    // False for a missing activity and for one that is finishing or already destroyed.
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
