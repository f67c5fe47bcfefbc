package testing

import android.os.Looper
import co.valmera.app.ValmeraApplication
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (work on other threads posts back to it). */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs what other threads have posted to the main looper before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked after the condition, so a condition met at the deadline still passes; a timeout
        // throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun dataManager() = ValmeraApplication.getInstance().getDataManager()

/** Points the app's backend calls at the test's server. */
fun useBackend(server: MockWebServer) {
    // The server's root URL, ending in a slash.
    dataManager().baseUrl = server.url("/").toString()
}

/** Stores a logged-in user of the type, as the login screen leaves it. */
fun logIn(userType: Int, userId: Int = 7) {
    // commit() writes before returning, so the user is stored when the test goes on.
    dataManager().prefs.edit().putInt("user_id", userId).putInt("user_type", userType)
        .putString("user_name", "Asha").putString("auth_token", "token-7").putInt("login_status", 1).commit()
}

/** FileProvider keeps the first test's folders for good; each test has its own. */
fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
