/*
 * Holds a launcher's outcome as optional data plus an optional error message, with value equality
 * over both fields.
 */
package app.picker

class LauncherResult(
    val data: Validatable?,
    val error: String?
) {
    /**
     * True only for non-null, valid data with no error; valid data alongside an error message
     * still counts as a failure.
     */
    val isSuccess: Boolean
        get() = data?.isValid == true && error == null
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LauncherResult) return false
        if (data != other.data) return false
        if (error != other.error) return false
        return true
    }
    override fun hashCode(): Int {
        // Example: with both fields null the hash is 0; with null data and error e it is
        // e.hashCode().
        var result = data?.hashCode() ?: 0
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        return "XwComponentLauncherResult(data=$data, error=$error)"
    }
}
