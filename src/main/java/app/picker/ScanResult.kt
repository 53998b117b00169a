package app.picker

import java.io.File

/**
 * Scanned file with its page count. It is valid when the file exists.
 */
data class ScanResult(val file: File, val pageCount: Int) : Validatable {
    override fun isValid(): Boolean {
        return file.isFile && file.exists()
    }
}
