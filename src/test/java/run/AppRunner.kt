package run

import co.valmera.app.ui.common.splash.KSplashActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.junit.runner.RunWith
import testing.logIn
import testing.waitUntil

/**
 * Starts the app as its launcher does, against the backend stand-in on this machine (see README),
 * and prints the screen the splash opened with its extras. -Duser.type=1..4 logs a tutor, student,
 * parent or guest in first.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        // Without the property no user is stored; a value that is not a number throws.
        System.getProperty("user.type")?.let { logIn(it.toInt()) }
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(KSplashActivity::class.java).setup()
        // A longer wait, as the splash calls a real server; it ends on either a started screen or
        // a dialog.
        waitUntil(30000) { shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null }
        // peek left the intent queued; this call takes it.
        val screen = shadowOf(app).nextStartedActivity
        // Null here means the wait ended on the dialog.
        if (screen == null) {
            println("The splash shows its network error dialog (is the backend running?)")
            return
        }
        println("Opened ${screen.component?.className}")
        // Keys are sorted so repeated runs print alike.
        screen.extras?.let { extras -> extras.keySet().sorted().forEach { println("  $it = ${extras.get(it)}") } }
    }
}
