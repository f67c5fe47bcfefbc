package files

import android.content.Context
import android.net.Uri
import java.io.File
import utils.FileIntentHelper

/** What happens to a finished download: an APK opens the installer. */
object DownloadedFileHandler {
    fun isSupported(fileName: String): Boolean = fileName.endsWith(".apk", ignoreCase = true)

    /** A download's key: the last segment of its URL. */
    fun getKey(url: String?): String? = url?.let { Uri.parse(it).lastPathSegment }

    fun process(file: File, context: Context) {
        val intent = FileIntentHelper.getOpenFileIntent(context, file) ?: return
        context.startActivity(intent.setDataAndType(intent.data, "application/vnd.android.package-archive"))
    }
}
