package utils

import android.content.Context
import java.io.File

object UploadFileHelper {
    /** A copy of the file in the app's cache, so the upload reads what was picked even if it changes. */
    @JvmStatic
    fun prepareForUpload(context: Context, file: File): File {
        val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
        return file.copyTo(File(dir, file.name), overwrite = true)
    }
}
