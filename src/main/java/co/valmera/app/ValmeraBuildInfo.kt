/*
 * Shows the package's version name, version code, application id and org id as plain text in a
 * single padded TextView.
 */
package co.valmera.app

import android.os.Build
import android.os.Bundle
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity
import config.AppConfig

/** The build information screen. */
class ValmeraBuildInfo : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = packageManager.getPackageInfo(packageName, 0)
        // From API 28 the long version code is read; earlier releases only have the int one, which
        // is widened here.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = "Version name: ${info.versionName}\nVersion code: $versionCode\n" +
                "Application id: $packageName\nOrg id: ${AppConfig.getOrgId()}"
        })
    }
}
