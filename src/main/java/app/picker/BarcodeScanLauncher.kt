/*
 * Starts the scanner activity for a barcode and hands the decoded barcode to the caller's handler.
 * The result launcher is registered when the object is built. `launch` checks for a camera, stores
 * the handler in the shared `callback` field, and starts the scanner. When the scanner returns,
 * the companion handler reads the barcode from the result intent and reports it through that
 * stored handler.
 */
package app.picker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.auth2.MainActivityBase
import app.auth2.SessionManager
import com.google.android.gms.vision.barcode.Barcode
import com.melrolix.xworks.docscanner.XwScannerActivity

class BarcodeScanLauncher(activity: ComponentActivity) : LauncherBase(activity) {

    companion object {

        private fun handleBarcodeResult(
            launcher: BarcodeScanLauncher,
            result: ActivityResult
        ) {
            var barcode: Barcode? = null
            // The barcode is read only on RESULT_OK. Any other non-cancel code still produces a
            // result, with a null payload.
            if (result.resultCode == Activity.RESULT_OK) {
                // From API 33 the typed `getParcelableExtra` overload is used. Older releases use
                // the untyped overload, whose return type is inferred as `Barcode`.
                barcode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) result.data?.getParcelableExtra(
                        XwScannerActivity.RESULT_ARG_BARCODE, Barcode::class.java
                    ) else result.data?.getParcelableExtra(XwScannerActivity.RESULT_ARG_BARCODE)

            }

            // A cancelled scan reports nothing at all, so the handler gets no call when the user
            // backs out.
            if (result.resultCode != Activity.RESULT_CANCELED)
                launcher.callback.onResult(launcher, result, LauncherResult(barcode?.run {
                    BarcodeResult(barcode)
                }, null))
        }
    }

    /**
     * Registered while the object is built, because AndroidX requires registration before the
     * activity reaches STARTED.
     */
    private val barcodeLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleBarcodeResult(this, result)
        }


    override fun launch(activity: MainActivityBase, callback: ResultHandler) {
        try {
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw UnsupportedOperationException("Missing camera feature")
            }
            // The handler is stored only after the camera check passes, so a missing camera leaves
            // any earlier stored handler in place.
            this.callback = callback
            val intent = Intent(activity, XwScannerActivity::class.java)
            intent.setPackage(SessionManager.getAppPackageName())
            val args = Bundle()
            args.putInt(XwScannerActivity.RESULT_ARG_RESULT_TYPE, 17)
            intent.putExtras(args)
            barcodeLauncher.launch(intent)
        } catch (e: Exception) {
            // Setup errors go to the handler passed in, with a null ActivityResult and the
            // exception message as the error text.
            callback.onResult(this, null, LauncherResult(null, e.message))
        }

    }


}
