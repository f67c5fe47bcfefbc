/*
 * Reads the org id and version name through ValmeraApplication.context, so it works only after the
 * application's onCreate has set that field.
 */
package config

import co.valmera.app.R
import co.valmera.app.ValmeraApplication

object AppConfig {
    fun getOrgId(): String = ValmeraApplication.context.getString(R.string.valmera_org_id)

    fun getVersionName(): String = ValmeraApplication.context.run {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }
}
