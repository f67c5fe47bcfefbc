/*
 * Callback for a referrer connection: on success it reads the referrer and stores it through the
 * splash activity's DataManager.
 */
package co.valmera.app.ui.common.splash

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import utils.ExceptionLogger

/** Saves the store's install referrer once it answers, then ends the connection. */
class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val activity: KSplashActivity
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // On any other response code nothing is saved, and the connection is not ended here.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                activity.dataManager.saveInstallReferrer(client.installReferrer.installReferrer)
            } catch (e: Exception) {
                ExceptionLogger.logException(e)
            }
            // This runs after the catch, so the connection ends even when reading or saving
            // throws.
            client.endConnection()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {}
}
