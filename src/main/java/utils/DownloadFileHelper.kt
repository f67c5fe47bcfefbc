package utils

import android.content.Context
import android.net.Uri
import java.io.File

class DownloadFileHelper {
    companion object {
        /** Where a file downloaded from the URL goes: the app's download folder, under the URL's last segment. */
        fun getDownloadFile(context: Context, url: String?): File {
            val dir = File(FileHelper.getDefaultDirectory(context))
            dir.mkdirs()
            return File(dir, Uri.parse(url ?: "").lastPathSegment ?: "download")
        }
    }
}
