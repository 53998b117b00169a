package app.picker

import com.google.android.gms.vision.barcode.Barcode

/**
 * A scanned barcode. Valid when the barcode carries a display value, which is what callers insert
 * or hand back.
 */
data class BarcodeResult(val barcode: Barcode) : Validatable {
    override fun isValid(): Boolean {
        // An empty display value still counts as valid; only null fails.
        return barcode.displayValue != null
    }
}
