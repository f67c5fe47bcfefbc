package co.valmera.app.ui.common.splash.updateUtm

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Only stops itself; KSplashActivity.startUtmService names it, and nothing in the app calls that. */
class UtmUpdateService : Service() {
    /**
     * Not bindable.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stops only if no later start has arrived. START_NOT_STICKY means the system does not
        // restart it after a kill.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
