package presenters

import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.splash.KSplashActivity
import com.google.gson.JsonObject
import common.AppUtils
import config.AppConfig
import data.DataManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import session.LoginStatus
import updater.ApkUpdateHelper
import utils.Constants
import javax.inject.Inject

/** The settings screen's presenter: the stored settings and the backend calls behind them. */
class SettingsPresenter<V : SettingsView> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null
    private val prefs = dataManager.prefs

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        view = null
    }

    fun getDataManager(): DataManager = dataManager

    fun isLoggedIn(): Boolean = dataManager.isUserLoggedIn()

    fun getUserType(): Int = dataManager.getUserType()

    fun isTutor(): Boolean = getUserType() == Constants.UserType.TUTOR.value

    fun isGuestUser(): Boolean = getUserType() == Constants.UserType.GUEST.value

    fun isNotificationsEnabled(): Boolean = prefs.getBoolean("notifications_enabled", true)

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notifications_enabled", enabled).apply()
        view?.updateNotificationsSwitch()
    }

    fun getAutoPlayState(): Boolean = prefs.getBoolean("auto_play_state", true)

    fun setAutoPlayState(enabled: Boolean) {
        prefs.edit().putBoolean("auto_play_state", enabled).apply()
        view?.updateAutoPlayState()
    }

    fun getAutoPlayFlag(): Int = prefs.getInt("auto_play_flag", Constants.FlagState.NO.value)

    fun enableAutoPlay(enabled: Boolean) {
        val flag = if (enabled) Constants.FlagState.YES else Constants.FlagState.NO
        prefs.edit().putInt("auto_play_flag", flag.value).apply()
        view?.updateAutoPlaySwitch()
    }

    fun isPipEnabled(): Boolean = prefs.getBoolean("pip_enabled", false)

    fun setPipEnabled(enabled: Boolean) = prefs.edit().putBoolean("pip_enabled", enabled).apply()

    fun isNotificationSoundEnabled(): Boolean = dataManager.isSoundEnabled()

    fun setNotificationSoundEnabled(enabled: Boolean) = dataManager.setSoundEnabled(enabled)

    fun isNotificationVibrationEnabled(): Boolean = dataManager.isVibrationEnabled()

    fun setNotificationVibrationEnabled(enabled: Boolean) = dataManager.setVibrationEnabled(enabled)

    fun getCustomGradingFlag(): Int = prefs.getInt("custom_grading_flag", Constants.FlagState.NO.value)

    fun canDeleteUsers(): Boolean = prefs.getBoolean("can_delete_users", false)

    fun getPermissions(permission: String): Array<String> = arrayOf(permission)

    fun getOrgDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    /** The organization details when they offer an APK newer than this build, else null. */
    fun getUpdateOrgDetails(): OrganizationDetails? = getOrgDetails()?.takeIf { isUpdateAvailable() }

    private fun isUpdateAvailable(): Boolean =
        AppUtils.isTrue(ValmeraApplication.context.getString(R.string.is_apk)) &&
            AppUtils.isNewer(ApkUpdateHelper.compareVersions(dataManager.getLatestApkVersion(), AppConfig.getVersionName())) &&
            AppUtils.isNotEmpty(dataManager.getApkUrl())

    /** Fetches the organization details when asked to; the view is bound with what is then stored. */
    fun loadSettings(fetch: Boolean) {
        if (!fetch) return settingsLoaded()
        dataManager.api.getOrganizationDetails().enqueue(object : Callback<OrganizationDetails> {
            override fun onResponse(call: Call<OrganizationDetails>, response: Response<OrganizationDetails>) {
                if (response.isSuccessful && response.body() != null) dataManager.saveOrganizationDetails(response.body())
                settingsLoaded()
            }

            override fun onFailure(call: Call<OrganizationDetails>, t: Throwable) = settingsLoaded()
        })
    }

    private fun settingsLoaded() {
        view?.onSettingsLoaded()
        if (isUpdateAvailable()) view?.showUpdateAvailable()
    }

    /** Tells the backend, then the view clears the data, whatever the backend answered. */
    fun logout() {
        dataManager.api.logout().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                view?.clearDataAndLogout()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                view?.clearDataAndLogout()
            }
        })
    }

    /** An inactive user is logged out and sent to the splash, which routes to login. */
    fun setUserActive(active: Boolean) {
        if (active) return
        dataManager.clearUserData()
        dataManager.setUserLoginStatus(LoginStatus.getLoggedOutStatus())
        ValmeraApplication.context.startActivity(
            Intent(ValmeraApplication.context, KSplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
