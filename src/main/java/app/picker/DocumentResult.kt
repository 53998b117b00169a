/*
 * Picked files sharing one extension. It is valid when at least one file is present.
 */
package app.picker

import java.io.File

data class DocumentResult(val files: List<File>, val extension: String) : Validatable {
    override fun isValid(): Boolean {
        return files.isNotEmpty()
    }
}
