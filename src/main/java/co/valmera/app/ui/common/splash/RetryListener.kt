package co.valmera.app.ui.common.splash

import android.util.Log

/** Told by the splash's view model when it asks the backend again. */
class RetryListener(private val activity: KSplashActivity) {
    /**
     * Only logs. localClassName is the activity's class name relative to the package.
     */
    fun onRetry() {
        Log.i("KSplashActivity", "retrying for ${activity.localClassName}")
    }
}
