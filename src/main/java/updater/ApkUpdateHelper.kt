package updater

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.videostore.batchdetail.FileDownloadWorker
import helpers.DrawerActionListener
import helpers.DrawerHelper

object ApkUpdateHelper {
    /** Compares dotted versions part by part: above 0 when the first is newer, 0 when equal. */
    fun compareVersions(first: String?, second: String?): Int {
        val a = first.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        val b = second.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    fun createDrawerHelper(versionCode: Int, activity: Activity, listener: DrawerActionListener, cancelable: Boolean) =
        DrawerHelper(versionCode, listener, cancelable)

    fun canInstallApks(): Boolean {
        val context = ValmeraApplication.context
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls()
        else @Suppress("DEPRECATION") Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }

    /** Downloads the APK through FileDownloadWorker; the download opens the installer when done. */
    fun startApkUpdate(version: String?, apkUrl: String?, drawerHelper: DrawerHelper?, activity: Activity, listener: DrawerActionListener) {
        drawerHelper?.dismiss()
        FileDownloadWorker.enqueueDownload(activity, apkUrl, "update_$version.apk")
        Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show()
    }
}
