package app.picker

import java.io.File

/**
 * Valid once at least one file is listed; the files themselves are not checked.
 */
data class DocumentResult(val fileList: List<File>, val extension: String) : Validatable {
    override val isValid: Boolean
        get() {
            return fileList.isNotEmpty()
        }
}
