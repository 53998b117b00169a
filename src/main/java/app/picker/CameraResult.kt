/*
 * Captured media file with its extension, media type and sample size, which defaults to 1. It is
 * valid when the file exists.
 */
package app.picker

import java.io.File

data class CameraResult(
    var file: File, val extension: String, val type: CameraMediaType, var sampleSize:
    Int = 1
) :
    Validatable {
    override fun isValid(): Boolean {
        return file.isFile && file.exists()
    }

    enum class CameraMediaType {
        PHOTO, VIDEO
    }
}
