/*
 * Gives the settings screen typed handles on the views of the activity_settings layout. Each
 * property is looked up by id once, when the binding is built, so later reads cost nothing.
 * inflate builds the view tree and wraps it in one step. Every id must exist in the layout: a
 * lookup that finds nothing fails while the binding is being built, not on first use.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/**
 * root is the tree that every lookup below searches; it is the layout's top view, not any single
 * control.
 */
class ActivitySettingsBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val llLoggingOut: View = root.findViewById(R.id.ll_logging_out)
    val btnLogin: Button = root.findViewById(R.id.btn_login)
    val llSignOut: View = root.findViewById(R.id.ll_sign_out)
    val switchNotifications: CompoundButton = root.findViewById(R.id.switch_notifications)
    val switchAutoPlayState: CompoundButton = root.findViewById(R.id.switch_auto_play_state)
    val switchAutoPlay: CompoundButton = root.findViewById(R.id.switch_auto_play)
    val switchPip: CompoundButton = root.findViewById(R.id.switch_pip)
    val switchSound: CompoundButton = root.findViewById(R.id.switch_sound)
    val switchVibration: CompoundButton = root.findViewById(R.id.switch_vibration)
    val switchAutoUpdate: CompoundButton = root.findViewById(R.id.switch_auto_update)
    val llNotificationSettings: View = root.findViewById(R.id.ll_notification_settings)
    val tvCustomGrading: TextView = root.findViewById(R.id.tv_custom_grading)
    val llDeleteUser: View = root.findViewById(R.id.ll_delete_user)
    val dividerDeleteUser: View = root.findViewById(R.id.divider_delete_user)
    val ivDeleteUser: ImageView = root.findViewById(R.id.iv_delete_user)
    val tvDeleteUser: TextView = root.findViewById(R.id.tv_delete_user)
    val tvPrivacyPolicy: TextView = root.findViewById(R.id.tv_privacy_policy)
    val tvTermsOfUse: TextView = root.findViewById(R.id.tv_terms_of_use)
    val llShareApp: View = root.findViewById(R.id.ll_share_app)
    val layoutPlayStore: View = root.findViewById(R.id.layout_play_store)
    val llRateApp: View = root.findViewById(R.id.ll_rate_app)
    val layoutApkUpdate: View = root.findViewById(R.id.layout_apk_update)
    val tvAppVersion: TextView = root.findViewById(R.id.tv_app_version)
    val tvCheckUpdate: TextView = root.findViewById(R.id.tv_check_update)
    val tvVersion: TextView = root.findViewById(R.id.tv_version)

    companion object {
        // With no parent and attachToRoot false, the inflated tree comes back detached, so the
        // caller must still attach root, for example by passing it to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
