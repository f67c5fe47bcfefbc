package viewmodel

import android.content.Context
import android.telephony.TelephonyManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.splash.RetryListener
import com.google.gson.JsonObject
import data.DataManager
import resource.Resource
import resource.Status
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import utils.Constants
import java.security.MessageDigest
import java.util.Locale

/**
 * The splash's data: the org settings for everyone, then, for a logged-in user, the bottom tabs. The
 * tabs are asked for only once the settings came, so a backend that is down sends a logged-in user
 * home through the settings' error alone.
 */
class SplashViewModel(private val dataManager: DataManager) : ViewModel() {

    private val orgSettings = MutableLiveData<Resource<OrgSettingsResponse.OrgSettings>>()
    private val bottomTabs = MutableLiveData<Resource<JsonObject>>()

    init {
        loadOrgSettings()
    }

    fun getOrgSettings(): LiveData<Resource<OrgSettingsResponse.OrgSettings>> = orgSettings

    fun getBottomTabs(): LiveData<Resource<JsonObject>> = bottomTabs

    fun retry(listener: RetryListener) {
        listener.onRetry()
        loadOrgSettings()
    }

    private fun loadOrgSettings() {
        orgSettings.value = Resource(Status.LOADING, null)
        dataManager.api.getOrgSettings().enqueue(callback(orgSettings, { it.data }) {
            if (isLoggedIn()) loadBottomTabs()
        })
    }

    private fun loadBottomTabs() {
        bottomTabs.value = Resource(Status.LOADING, null)
        dataManager.api.getBottomTabs().enqueue(callback(bottomTabs, { it }) {})
    }

    private fun <R, T> callback(target: MutableLiveData<Resource<T>>, map: (R) -> T?, onSuccess: () -> Unit) =
        object : Callback<R> {
            override fun onResponse(call: Call<R>, response: Response<R>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    target.value = Resource(Status.SUCCESS, map(body))
                    onSuccess()
                } else {
                    target.value = Resource(Status.ERROR, null)
                }
            }

            override fun onFailure(call: Call<R>, t: Throwable) {
                target.value = Resource(Status.ERROR, null)
            }
        }

    /** The signing certificate's digest as upper-case hex. */
    fun getSignatureHash(bytes: ByteArray, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02X".format(it) }

    fun isLoggedIn(): Boolean = dataManager.isUserLoggedIn()

    fun isStudent(): Boolean = dataManager.getUserType() == Constants.UserType.STUDENT.value

    fun isParent(): Boolean = dataManager.getUserType() == Constants.UserType.PARENT.value

    /** The SIM's country, else the locale's. */
    fun getDefaultCountryCode(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simCountry = telephony?.simCountryIso
        return if (!simCountry.isNullOrEmpty()) simCountry.uppercase() else Locale.getDefault().country
    }

    fun isAppUpdated(versionName: String): Boolean = dataManager.getSavedAppVersion() != versionName

    fun saveAppVersion(versionName: String) = dataManager.saveAppVersion(versionName)

    fun getDataManager(): DataManager = dataManager
}
