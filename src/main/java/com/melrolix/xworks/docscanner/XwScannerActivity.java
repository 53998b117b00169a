package com.melrolix.xworks.docscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.melrolix.xworks.docscanner.components.IXwCaptureResult;
import com.melrolix.xworks.docscanner.components.XwScannerPermissionFragment;
import com.melrolix.xworks.docscanner.components.XwScannerResultFragment;
import com.melrolix.xworks.docscanner.components.capture.XwScannerCaptureFragment2;
import com.melrolix.xworks.docscanner.components.enhance.XwScannerCropFragment;
import com.melrolix.xworks.docscanner.components.enhance.XwScannerEnhanceFragment;
import com.melrolix.xworks.docscanner.model.XwCaptureParameters;
import com.melrolix.xworks.docscanner.model.XwDocumentPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * By default:
 * The result file path is returned in the extra
 * {@link #RESULT_ARG_PATH}
 */

public final class XwScannerActivity extends AppCompatActivity implements IXwCaptureResult
{
    public static final String TAG = XwScannerActivity.class.getSimpleName();

    public static final String RESULT_ARG_PATH = TAG + ".result_path";
    public static final String RESULT_ARG_BARCODE = TAG + ".result_code";
    public static final String RESULT_ARG_RESULT_TYPE = TAG + ".result_type";
    public static final String RESULT_ARG_DENSITY = TAG + ".result_density";
    public static final String RESULT_ARG_COMPRESSION = TAG + ".result_compression";
    public static final String RESULT_ARG_SAMPLING = TAG + ".result_sampling";
    public static final String RESULT_ARG_COLOR_COUNT = TAG + ".result_color_count";
    public static final String RESULT_ARG_SOURCE_IMAGE_WIDTH = TAG + ".source_image_width";
    public static final String RESULT_ARG_THEME_COLOR_PRIMARY = TAG + ".theme_color_primary";
    public static final String RESULT_ARG_THEME_COLOR_ACCENT = TAG + ".theme_color_accent";

    public static final int REQUEST_CODE_PERMISSIONS = 1;
    public static final int REQUEST_CODE_APP_SETTINGS = 2;

    private XwCaptureParameters parameters;
    private Barcode barcode;
    /**
     * The document is kept for the lifetime of the activity; pages added through addPage belong to
     * it.
     */
    private final XwDocument document = new XwDocument();

    // Loads the 'native-lib' library when the class is initialized.
    static
    {
        // Loaded in the static block so the native code is available before any page or scan code
        // runs.
        System.loadLibrary( "native-lib" );
    }

    private void handleGrantedPermissions()
    {
        // Each screen switch replaces the container and goes onto the back stack so back
        // navigation can return to it.
        final XwScannerCaptureFragment2 fragment = XwScannerCaptureFragment2.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace( R.id.container, fragment, fragment.getClass().getName() )
                .addToBackStack(null)
                .setReorderingAllowed( true )
                .commitAllowingStateLoss();
    }

    private void handleMissingPermissions( boolean permissionCameraGranted, boolean permissionDocumentsGranted )
    {
        final XwScannerPermissionFragment fragment = XwScannerPermissionFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace( R.id.container, fragment, fragment.getClass().getName() )
                .addToBackStack(null)
                .setReorderingAllowed( true )
                .commitAllowingStateLoss();
    }

    /**
     * Nothing happens unless parameters hold a valid result, so a failed or missing export never
     * opens a viewer.
     */
    private void openPdf()
    {
        if( parameters.isValid() )
        {
            File file = new File( parameters.getResultFilePath() );
            // Size is shown in MiB: for example 3145728 bytes / 1048576 = 3.000MiB.
            Log.d( TAG, String.format( Locale.getDefault(), "openPdf(): document=%.3fMiB", file.length() / 1048576f ) );
            // The file is shared through the app's file provider, whose authority is the package
            // name plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile( this, getPackageName() + ".fileprovider", file );
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setDataAndType( uri, "application/pdf" );
            intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
            // The viewer gets temporary read access only through this grant on the content URI.
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            startActivity( intent );
        }
    }

    private void requestRequiredPermissions( String... permissions )
    {
        ArrayList<String> missingPermissions = new ArrayList<>();

        for( String permission : permissions )
        {
            if( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED )
                missingPermissions.add( permission );
        }

        if( missingPermissions.isEmpty() )
        {
            handleGrantedPermissions();
        }
        else
        {
            // Only the first missing permission decides whether the explanation screen is shown
            // instead of the system prompt.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, missingPermissions.get( 0 ) ) )
            {
                handleMissingPermissions( false, false );
            }
            else
            {
                ActivityCompat.requestPermissions( this, missingPermissions.toArray( new String[ 0 ] ), REQUEST_CODE_PERMISSIONS );
            }
        }
    }

    /**
     * IMPORTANT: Adds the page to the document, thereby transferring ownership of the document page
     * to the document object
     *
     * @param page Page to be appended to the document
     * @return Number of pages managed by the document after the page was added successfully
     */
    @Override
    public int addPage( @NonNull XwDocumentPage page )
    {
        return document.appendPage( page );
    }

    /**
     * Deletes all available document pages
     */
    @SuppressWarnings( "unused" )
    @Override
    public void clearDocument()
    {
        document.clear();
    }

    @SuppressWarnings( "unused" )
    @Override
    public void deletePageAtIndex( int index )
    {
        document.removePageAtIndex( index );
    }

    @Override
    public void finish()
    {
        Intent returnIntent = new Intent();

        // The result extras are returned only with RESULT_OK; otherwise the caller gets an empty
        // intent with RESULT_CANCELED.
        if( parameters.isValid() )
        {
            returnIntent.putExtra( RESULT_ARG_RESULT_TYPE, parameters.getExportType() );
            returnIntent.putExtra( RESULT_ARG_PATH, parameters.getResultFilePath() );
            returnIntent.putExtra( RESULT_ARG_BARCODE, barcode );
            setResult( RESULT_OK, returnIntent );
        }
        else
        {
            setResult( RESULT_CANCELED, returnIntent );
        }

        super.finish();
    }

    /**
     * @return Last page prepared by document, or null
     */
    @Override
    public XwDocumentPage getLastPage()
    {
        return document.getLastPage();
    }

    @Override
    public int getPageCount()
    {
        return document.getPageCount();
    }

    @Override
    public void handleBackPress()
    {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // The current screen decides whether back is handled by the fragment, pops the back stack,
        // or ends the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.container );

        if(fragment instanceof XwScannerResultFragment)
        {
            if( ( (XwScannerResultFragment) fragment ).onBackPressed() )
            {
                super.onBackPressed();
            }
        }
        else if(fragment instanceof XwScannerCropFragment)
        {
            if( ( (XwScannerCropFragment) fragment ).onBackPressed() )
            {
                super.onBackPressed();
            }
        }
        else if(fragment instanceof XwScannerEnhanceFragment)
        {
            if( ( (XwScannerEnhanceFragment) fragment ).onBackPressed() )
            {
                super.onBackPressed();
            }
        }
        else finish();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_scanner );

        try
        {
            // If reading the parameters fails, parameters stays null and later calls that use it
            // will throw.
            parameters = XwCaptureParameters.from( this );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if( requestCode == REQUEST_CODE_PERMISSIONS )
        {
            // Check results. It is possible to have multiple PERMISSION_GRANTED and/or PERMISSION_DENIED
            boolean permissionCameraGranted = ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED;
            boolean permissionDocumentsGranted = grantResults.length > 1 && grantResults[ 1 ] == PackageManager.PERMISSION_GRANTED;

            // Only the camera permission is needed to continue; missing storage access alone does
            // not block capture.
            if( permissionCameraGranted )
            {
                handleGrantedPermissions();
            }
            else
            {
                handleMissingPermissions( permissionCameraGranted, permissionDocumentsGranted );
            }
        }
    }

    @Override
    public void onResult( @Nullable String fileUrl, @Nullable String error )
    {
        parameters.update( error );

        Log.d( TAG, "onResult(): fileUrl=" + parameters.getResultFilePath() + ", error=" + error );

        // Framework builds return the result to the caller; standalone builds show the PDF
        // instead.
        if( BuildConfig.IS_FRAMEWORK ) finish();
        else openPdf();
    }

    @Override
    public XwDocumentPage pageAtIndex( int index )
    {
        return document.getPageAtIndex( index );
    }

    @Override
    public XwCaptureParameters parameters()
    {
        return parameters;
    }

    public void requestPermissions()
    {
        // From Android 10 on, external storage write permission is not requested, so only the
        // camera is asked for.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            requestRequiredPermissions(
                    Manifest.permission.CAMERA
            );
        }
        else
        {
            requestRequiredPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void setBarcode( @NonNull Barcode b )
    {
        barcode = b;
        // A null error marks the capture as successful before the result is returned.
        parameters.update( null );
        finish();
    }

    /**
     * Holds the pages of the scanned document. Pages added to it are owned by the document and
     * are deleted when they are removed or the document is cleared.
     *
     * @see #appendPage(XwDocumentPage)
     * @see #addPage(int, XwDocumentPage)
     * @see #getLastPage()
     * @see #getPageAtIndex(int)
     */
    public static class XwDocument {
        private List<XwDocumentPage> pages;

        private XwDocument( )
        {
        }

        /**
         * Inserts the page at the given index, clamped to the valid range, and transfers
         * ownership of the page to the document.
         *
         * @param index Position at which the page is inserted
         * @param page Document page, whose ownership is transferred to the internal document pages collection
         * @return Number of pages now managed by the document
         */
        public final int addPage(final int index, @NonNull final XwDocumentPage page )
        {
            // The list is created on first insert, so an empty document keeps pages null.
            if( pages == null ) pages = new ArrayList<>();
            // The index is clamped to 0 through size, for example index 9 with 3 pages appends at
            // 3 and -1 inserts at 0.
            pages.add( Math.min( pages.size(), Math.max( 0, index ) ), page );
            return pages.size();
        }

        /**
         * IMPORTANT: Beware that a reference to the appended page is held, freeing it will harm your application!
         * @param page Page to be appended to the document
         * @return Number of pages managed by the document
         */
        public final int appendPage( @NonNull final XwDocumentPage page )
        {
            return this.addPage( pages == null ? 0 : pages.size(), page );
        }

        /**
         * Deletes all available document pages
         */
        public final void clear()
        {
            if( pages != null && !pages.isEmpty() )
            {
                for( XwDocumentPage page : pages )
                {
                    // Each page is deleted before the list is emptied, so pages taken from the
                    // document must not be used afterwards.
                    page.delete();
                }

                pages.clear();
            }
        }

        /**
         * @return Last page prepared by document, or null
         */
        public final XwDocumentPage getLastPage()
        {
            // With an empty but created list this asks for index -1, which getPageAtIndex turns
            // into null.
            return pages == null ? null : getPageAtIndex( pages.size() - 1 );
        }

        /**
         * @param index Index of the page, starting with 0
         * @return Page matching index, or null
         */
        public final XwDocumentPage getPageAtIndex( final int index )
        {
            return pages != null && index >= 0 && index < pages.size() ? pages.get( index ) : null;
        }

        public final int getPageCount()
        {
            return pages == null || pages.isEmpty() ? 0 : pages.size();
        }

        /**
         * An index out of range is ignored; a valid one deletes the page and then removes it from
         * the list.
         */
        public final void removePageAtIndex( final int index )
        {
            XwDocumentPage page = getPageAtIndex( index );

            if( page != null )
            {
                page.delete();
                pages.remove( index );
            }
        }
    }
}
