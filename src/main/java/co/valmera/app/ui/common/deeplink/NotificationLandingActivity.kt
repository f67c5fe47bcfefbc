/*
 * Turns the push payload into a DeeplinkModel and hands it, together with the stored user type, to
 * DeeplinkHelper.
 */
package co.valmera.app.ui.common.deeplink

import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import org.json.JSONObject
import utils.DeeplinkHelper

/** Where a tapped push lands: it opens the push's deeplink and closes. */
class NotificationLandingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as an empty object; an extra that isn't JSON makes the JSONObject
        // constructor throw.
        val json = JSONObject(intent.getStringExtra("param_json_object") ?: "{}")
        // A missing or empty deeplink gives a DeeplinkModel whose fields are all null.
        val deeplink = json.optString("deeplink").takeIf { it.isNotEmpty() }
            ?.let { Gson().fromJson(it, DeeplinkModel::class.java) } ?: DeeplinkModel()
        DeeplinkHelper.openDeeplink(this, deeplink, (application as ValmeraApplication).getDataManager().getUserType())
        finish()
    }
}
