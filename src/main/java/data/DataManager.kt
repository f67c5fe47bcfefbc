/*
 * Holds the app's persisted state and its backend client in one object. Settings, session and
 * cached organization details live in one private preferences file, and the api property builds a
 * Retrofit client on demand. Each request reads the auth token afresh, preferring SessionHolder's
 * in-memory token over the stored one, so login and logout take effect without rebuilding the
 * client. Organization details are stored as JSON and parsed again on each read.
 */
package data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import analytics.EventTracker
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import session.LoginStatus
import utils.SessionHolder

/** The app's stored settings and session (SharedPreferences) and its calls to the backend. */
class DataManager(private var context: Context) {

    data class AuthData(val authToken: String?)

    data class User(val id: Int, val name: String?, val type: Int)

    val prefs: SharedPreferences = context.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE)

    /** The backend's address: the base_url resource, which points at this machine. */
    var baseUrl: String = context.getString(R.string.base_url)
    /**
     * apiUrl is the baseUrl the cached client was built with; a different baseUrl forces a rebuild
     * on the next api read.
     */
    private var apiUrl: String? = null
    private var apiService: ApiService? = null

    val api: ApiService
        /**
         * The getter is synchronized so that two threads reading api at once can't both build a
         * client.
         */
        @Synchronized get() {
            if (apiService == null || apiUrl != baseUrl) {
                val client = OkHttpClient.Builder().addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                    (SessionHolder.authToken ?: getAuthData().authToken)?.let { request.header("Authorization", it) }
                    chain.proceed(request.build())
                }.build()
                // Answers come back on the main thread, where the screens read them.
                val mainThread = Handler(Looper.getMainLooper())
                apiService = Retrofit.Builder().baseUrl(baseUrl).client(client).callbackExecutor { mainThread.post(it) }
                    .addConverterFactory(GsonConverterFactory.create()).build()
                    .create(ApiService::class.java)
                apiUrl = baseUrl
            }
            return apiService!!
        }

    /**
     * prefs keep the constructor's context; only trackPushReceived uses the replacement.
     */
    fun setContext(context: Context) {
        this.context = context
    }

    fun getLanguageCode(): String? = prefs.getString("language_code", null)

    fun getCountryCode(): String? = prefs.getString("country_code", null)

    fun getSavedAppVersion(): String? = prefs.getString("app_version", null)

    fun saveAppVersion(version: String) = prefs.edit().putString("app_version", version).apply()

    fun isInstallReferrerSaved(): Boolean = prefs.contains("install_referrer")

    /**
     * A null referrer is stored as an empty value, so the key still exists and
     * isInstallReferrerSaved turns true.
     */
    fun saveInstallReferrer(referrer: String?) = prefs.edit().putString("install_referrer", referrer ?: "").apply()

    fun getLoggedInUserId(): Int = prefs.getInt("user_id", -1)

    fun getUserType(): Int = prefs.getInt("user_type", -1)

    /**
     * A missing id or type reads as -1, and a missing name reads as null.
     */
    fun getCurrentUser(): User = User(getLoggedInUserId(), prefs.getString("user_name", null), getUserType())

    fun getAuthData(): AuthData = AuthData(prefs.getString("auth_token", null))

    /**
     * When no status is stored, the logged-out status is the default, so a fresh install is not
     * logged in.
     */
    fun isUserLoggedIn(): Boolean = prefs.getInt("login_status", LoginStatus.getLoggedOutStatus()) == LoginStatus.LOGGED_IN

    fun setUserLoginStatus(status: Int) = prefs.edit().putInt("login_status", status).apply()

    /**
     * login_status and the notification and update settings are kept; only the user and
     * organization keys and the in-memory token are cleared.
     */
    fun clearUserData() {
        prefs.edit().remove("user_id").remove("user_type").remove("user_name").remove("auth_token")
            .remove("organization_details").apply()
        SessionHolder.authToken = null
    }

    fun isAutoUpdateEnabled(): Boolean = prefs.getBoolean("auto_update", false)

    fun setAutoUpdateEnabled(enabled: Boolean) = prefs.edit().putBoolean("auto_update", enabled).apply()

    fun isSoundEnabled(): Boolean = prefs.getBoolean("notification_sound", true)

    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean("notification_sound", enabled).apply()

    fun isVibrationEnabled(): Boolean = prefs.getBoolean("notification_vibration", true)

    fun setVibrationEnabled(enabled: Boolean) = prefs.edit().putBoolean("notification_vibration", enabled).apply()

    fun getOrganizationDetails(): OrganizationDetails? =
        prefs.getString("organization_details", null)?.let { Gson().fromJson(it, OrganizationDetails::class.java) }

    /**
     * Passing null stores null, which SharedPreferences treats as removing the key.
     */
    fun saveOrganizationDetails(details: OrganizationDetails?) =
        prefs.edit().putString("organization_details", details?.let { Gson().toJson(it) }).apply()

    fun getLatestApkVersion(): String? = getOrganizationDetails()?.latestApkVersion

    fun getApkUrl(): String? = getOrganizationDetails()?.apkURL

    /**
     * Returns 0 when no organization details are stored.
     */
    fun getLatestApkVersionCode(): Int = getOrganizationDetails()?.latestApkVersionCode ?: 0

    fun saveDownloadKey(key: String?) = prefs.edit().putString("download_key", key).apply()

    fun trackPushReceived(data: Map<String, String>) =
        EventTracker.trackEvent("push_received", HashMap<String, Any>(data), context)

    /** Sends this device's push token to the backend; a failure is only logged. */
    fun registerFcmToken() {
        val token = FirebaseMessaging.getInstance().token ?: return
        // execute blocks, so the call runs on a new thread rather than on the caller's.
        Thread {
            try {
                api.registerFcmToken(mapOf("token" to token)).execute()
            } catch (e: Exception) {
                utils.ExceptionLogger.logException(e)
            }
        }.start()
    }
}
