package app.picker

/**
 * Cloud files picked in the cloud picker, as the ids it returns. Valid once at least one is
 * listed.
 */
data class FileChooserResult(val files: List<String>) : Validatable {
    override fun isValid(): Boolean {
        // An empty list is invalid; the ids themselves are not checked.
        return files.isNotEmpty()
    }
}
