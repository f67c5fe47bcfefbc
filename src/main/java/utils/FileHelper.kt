package utils

import android.content.Context
import android.os.Environment
import java.io.File

object FileHelper {
    /** The app's download folder. */
    fun getDefaultDirectory(context: Context): String =
        (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir).absolutePath

    fun getFile(context: Context, name: String): File = File(getDefaultDirectory(context), name)
}
