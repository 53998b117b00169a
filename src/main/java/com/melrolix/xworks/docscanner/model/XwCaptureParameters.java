/*
 * Holds the capture and export settings for one scan, plus the state that changes while scanning.
 * from() reads the settings once from the scanner activity's intent, using a default for any
 * missing extra. Export settings and theme colors are final after construction; threshold,
 * enhancement mode, sensor orientation, result path and an error marker change through setters.
 * isValid() combines the error marker with the result type and path to decide whether a result can
 * be delivered.
 */
package com.melrolix.xworks.docscanner.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.melrolix.xworks.docscanner.R;
import com.melrolix.xworks.docscanner.XwScannerActivity;

import java.io.File;

/**
 * XwCaptureParameters transports parameter data between XwScannerActivity (controller) and XwDocumentPage (model)<br>
 * <p>
 * The object is rebuilt from the activity's intent
 */
public class XwCaptureParameters {
    /**
     * Result type codes read from the intent. isValid() requires a result file path for
     * RESULT_TYPE_DOCUMENT and RESULT_TYPE_DOCUMENT_COPY_BARCODE, and no path for any other value.
     */
    public static final int RESULT_TYPE_DOCUMENT = 1;
    public static final int RESULT_TYPE_BARCODE = 17;
    public static final int RESULT_TYPE_DOCUMENT_COPY_BARCODE = 33;
    /**
     * When a sampling value is used as BitmapFactory inSampleSize, as in
     * XwDocumentPage.getPhotoTransformedOriginal(int), 1 keeps full size and 2 halves both width
     * and height.
     */
    public static final int SAMPLING_OPTIMAL_QUALITY = 1;     // large file size
    public static final int SAMPLING_OPTIMAL_FILE_SIZE = 2;
    public static final int COMPRESS_OPTIMAL_QUALITY = 100;
    public static final int COMPRESS_OPTIMAL_FILE_SIZE = 80;
    public static final int DENSITY_HIGH = 320;
    public static final int DENSITY_MEDIUM = 160;
    public static final int DENSITY_LOW = 120;
    /**
     * Candidate source widths; from() picks one by device memory when the intent carries no
     * positive width.
     */
    public static final int SOURCE_IMAGE_WIDTH_2MP = 1728;
    public static final int SOURCE_IMAGE_WIDTH_4MP = 2464;
    public static final int SOURCE_IMAGE_WIDTH_6MP = 3008;
    public static final int SOURCE_IMAGE_WIDTH_8MP = 3264;
    public static final int SOURCE_IMAGE_WIDTH_10MP = 3872;

    /**
     * Defaults used by from() when an extra is absent. A width of 0 triggers the memory-based
     * choice only when an intent exists; with no intent the width stays 0.
     */
    private static final int DEFAULT_RESULT_TYPE = RESULT_TYPE_DOCUMENT;
    private static final String DEFAULT_PATH = null;
    private static final int DEFAULT_DENSITY = DENSITY_MEDIUM;
    private static final int DEFAULT_COMPRESS = COMPRESS_OPTIMAL_QUALITY;
    private static final int DEFAULT_SAMPLING = SAMPLING_OPTIMAL_QUALITY;
    private static final int DEFAULT_COLOR_COUNT = 16;
    private static final int DEFAULT_SOURCE_IMAGE_WIDTH = 0;

    private final int exportType;
    private final int exportDensity;
    private final int exportCompress;
    private final int exportSampling;
    private final int exportColorCount;
    private final int sourceImageWidth;
    /**
     * Zero means no color was passed, and the getters then fall back to the library's color
     * resources.
     */
    private final int themeColorPrimary;
    private final int themeColorAccent;
    /**
     * The fields below change during a session. threshold and maxThreshold start at 32 and 128 and
     * go to the native enhancement calls in XwDocumentPage.
     */
    private String resultFilePath;
    private int selectedEnhancementMode;
    private int threshold = 32;
    private int maxThreshold = 128;
    private int sensorOrientation;
    /**
     * Starts as an empty string, not null, so isValid() returns false until update(null) is
     * called.
     */
    private String error;
    private File cacheDirectory;

    /**
     * Private, so instances come only from from(). Enhancement mode 1 is the start value, which
     * XwDocumentPage.applyEnhancementMode maps to applyMagicColors.
     */
    private XwCaptureParameters(@Nullable String resultFilePath, int exportType, int exportDensity, int exportCompress, int exportSampling, int exportColorCount, int sourceImageWidth, int themeColorPrimary, int themeColorAccent) {
        this.exportType = exportType;
        this.resultFilePath = resultFilePath;
        this.exportDensity = exportDensity;
        this.exportCompress = exportCompress;
        this.exportSampling = exportSampling;
        this.exportColorCount = exportColorCount;
        this.sourceImageWidth = sourceImageWidth;
        this.themeColorPrimary = themeColorPrimary;
        this.themeColorAccent = themeColorAccent;

        selectedEnhancementMode = 1;
        error = "";
    }

    /**
     * The result path has no default beyond null. Example: with no width extra on a device
     * reporting 5000 MiB of total memory, the checks pass over 8000 and 6000 and stop at 4000,
     * giving SOURCE_IMAGE_WIDTH_4MP.
     */
    public static XwCaptureParameters from(@NonNull XwScannerActivity xwXwScannerActivity) {
        int exportType = DEFAULT_RESULT_TYPE;
        String resultFilePath = DEFAULT_PATH;
        int exportDensity = DEFAULT_DENSITY;
        int exportCompress = DEFAULT_COMPRESS;
        int exportSampling = DEFAULT_SAMPLING;
        int exportColorCount = DEFAULT_COLOR_COUNT;
        int sourceImageWidth = DEFAULT_SOURCE_IMAGE_WIDTH;
        int themeColorPrimary = 0;
        int themeColorAccent = 0;

        Intent intent = xwXwScannerActivity.getIntent();

        if (intent != null) {
            resultFilePath = intent.getStringExtra(XwScannerActivity.RESULT_ARG_PATH);
            exportType = intent.getIntExtra(XwScannerActivity.RESULT_ARG_RESULT_TYPE, DEFAULT_RESULT_TYPE);
            exportDensity = intent.getIntExtra(XwScannerActivity.RESULT_ARG_DENSITY, DEFAULT_DENSITY);
            exportCompress = intent.getIntExtra(XwScannerActivity.RESULT_ARG_COMPRESSION, DEFAULT_COMPRESS);
            exportSampling = intent.getIntExtra(XwScannerActivity.RESULT_ARG_SAMPLING, DEFAULT_SAMPLING);
            exportColorCount = intent.getIntExtra(XwScannerActivity.RESULT_ARG_COLOR_COUNT, DEFAULT_COLOR_COUNT);
            sourceImageWidth = intent.getIntExtra(XwScannerActivity.RESULT_ARG_SOURCE_IMAGE_WIDTH, DEFAULT_SOURCE_IMAGE_WIDTH);
            themeColorPrimary = intent.getIntExtra(XwScannerActivity.RESULT_ARG_THEME_COLOR_PRIMARY, 0);
            themeColorAccent = intent.getIntExtra(XwScannerActivity.RESULT_ARG_THEME_COLOR_ACCENT, 0);

            if (sourceImageWidth <= 0) {
                ActivityManager activityManager = (ActivityManager) xwXwScannerActivity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // Converts bytes to MiB (1048576 = 1024 × 1024), so the thresholds below are in
                // MiB.
                long totalMem = memoryInfo.totalMem / 1048576;

                if (totalMem >= 8000) {
                    sourceImageWidth = SOURCE_IMAGE_WIDTH_8MP;
                } else if (totalMem >= 6000) {
                    sourceImageWidth = SOURCE_IMAGE_WIDTH_6MP;
                } else if (totalMem >= 4000) {
                    sourceImageWidth = SOURCE_IMAGE_WIDTH_4MP;
                } else {
                    sourceImageWidth = SOURCE_IMAGE_WIDTH_2MP;
                }
            }
        }

        XwCaptureParameters xwCaptureParameters = new XwCaptureParameters(resultFilePath, exportType, exportDensity, exportCompress, exportSampling, exportColorCount, sourceImageWidth, themeColorPrimary, themeColorAccent);
        // XwDocumentPage places all of its image files in this directory.
        xwCaptureParameters.cacheDirectory = xwXwScannerActivity.getCacheDir();

        return xwCaptureParameters;
    }

    public File getCacheDirectory() {
        return cacheDirectory;
    }

    public final int getExportColorCount() {
        return exportColorCount;
    }

    public final int getExportCompress() {
        return exportCompress;
    }

    public final int getExportDensity() {
        return exportDensity;
    }

    public final int getExportSampling() {
        return exportSampling;
    }

    public int getExportType() {
        return exportType;
    }

    public int getMaxThreshold() {
        return maxThreshold;
    }

    public final String getResultFilePath() {
        return resultFilePath;
    }

    public int getSelectedEnhancementMode() {
        return selectedEnhancementMode;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public int getSourceImageWidth() {
        return sourceImageWidth;
    }

    /**
     * Returns the intent color if one was set; otherwise it resolves R.color.scannerColorAccent
     * against the given context's theme. A passed color of exactly 0 cannot be told apart from no
     * color.
     */
    public int getThemeColorAccent(@NonNull Context context) {
        if (themeColorAccent == 0) {
            return ResourcesCompat.getColor(context.getResources(), R.color.scannerColorAccent, context.getTheme());
        } else {
            return themeColorAccent;
        }
    }

    public int getThemeColorPrimary(@NonNull Context context) {
        if (themeColorPrimary == 0) {
            return ResourcesCompat.getColor(context.getResources(), R.color.scannerColorPrimary, context.getTheme());
        } else {
            return themeColorPrimary;
        }
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * Document result types need both a null error and a path; other types need only a null error.
     * Example: after update(null) with a null path, type 17 is valid and type 1 is not.
     */
    public boolean isValid() {
        if (exportType == XwCaptureParameters.RESULT_TYPE_DOCUMENT || exportType == XwCaptureParameters.RESULT_TYPE_DOCUMENT_COPY_BARCODE) {
            return error == null && resultFilePath != null;
        } else {
            return error == null;
        }
    }

    public void setMaxThreshold(int maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    public void setResultFilePath(String resultFilePath) {
        this.resultFilePath = resultFilePath;
    }

    public void setSelectedEnhancementMode(int selectedEnhancementMode) {
        this.selectedEnhancementMode = selectedEnhancementMode;
    }

    public void setSensorOrientation(int sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Null marks success and lets isValid() pass. Any non-null string, including the initial empty
     * one, makes isValid() return false.
     */
    public void update(@Nullable String error) {
        this.error = error;
    }
}
