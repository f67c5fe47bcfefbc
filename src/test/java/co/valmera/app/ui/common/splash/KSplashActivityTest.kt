/*
 * Launches the splash screen under Robolectric against a mock backend and checks where it routes
 * each kind of user and what it saves or logs on the way. The splash first fetches app settings; a
 * logged-in user then also fetches bottom tabs while tabs are enabled. Enqueued responses must
 * follow that order. A failed settings call shows a retry-or-exit dialog and a failed tabs call
 * switches tabs off. The install-referrer listener is driven directly with a fake client.
 */
package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.appcompat.app.AlertDialog
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tabs.BottomTabsStore
import testing.dataManager
import testing.logIn
import testing.useBackend
import testing.waitUntil
import utils.Constants.UserType

@RunWith(RobolectricTestRunner::class)
class KSplashActivityTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These login options are passed on to the login screen. deviceCountry AE becomes the login
     * screen's country code, while the saved country stays IN.
     */
    private val settings = """{"data":{"deviceCountry":"AE","loginType":1,"toShowAlternateOption":1,
        "isRetryViaCallEnabled":1,"isMobileVerificationRequired":1,"isParentLoginAvailable":0,"isManualOTP":0,
        "guestLoginEnabled":1,"isSingleImageEnabled":1}}"""

    @Before
    fun setUp() {
        useBackend(server)
        // Set before each test because a failed tabs call switches this shared flag off.
        ValmeraApplication.bottomTabsEnabled = true
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch() = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()

    private fun nextScreen(): Intent {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun errorDialog(): AlertDialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aLoggedOutUserGetsTheLoginWithTheOrgsOptionsAndAFreshInstallIsLogged() {
        server.enqueue(MockResponse().setBody(settings))
        launch()

        val login = nextScreen()
        assertEquals(LoginLandingActivity::class.java.name, login.component!!.className)
        assertEquals(1, login.getIntExtra("PARAM_LOGIN_TYPE", -1))
        assertEquals(0, login.getIntExtra("PARAM_PARENT_LOGIN", -1))
        assertEquals(1, login.getIntExtra("PARAM_SINGLE_IMAGE", -1))
        assertEquals("AE", login.getStringExtra("PARAM_COUNTRY_CODE"))
        // A logged-out user triggers only the settings call. Language and country keep their en
        // and IN values, and the locale becomes en_IN.
        assertEquals(1, server.requestCount)
        assertEquals("en", dataManager().getLanguageCode())
        assertEquals("IN", dataManager().getCountryCode())
        assertEquals("en_IN", app.resources.configuration.locales[0].toString())
        // The running version is saved. With none saved before, a fresh-install event is logged.
        assertEquals("1.0.0", dataManager().getSavedAppVersion())
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("app_fresh_install") })
    }

    @Test
    fun eachLoggedInUserGoesToTheirHomeWithTheTabs() {
        // Each user type gets its own launch with its own pair of queued responses: settings, then
        // tabs.
        for ((type, home) in listOf(UserType.STUDENT to StudentHomeActivity::class.java,
                UserType.PARENT to ParentHomeActivity::class.java, UserType.TUTOR to HomeActivity::class.java)) {
            logIn(type.value)
            server.enqueue(MockResponse().setBody(settings))
            server.enqueue(MockResponse().setBody("""{"tabs":[{"id":"home"}]}"""))
            launch()
            assertEquals(home.name, nextScreen().component!!.className)
            assertNotNull(BottomTabsStore.bottomTabs)
        }
        // The first two reads are the student's settings and tabs calls. The third is the parent's
        // settings call, checked for its Authorization header.
        server.takeRequest()
        assertEquals("/api/bottom-tabs", server.takeRequest().path)
        assertEquals("token-7", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun failedTabsTurnTabsOffAndOpenLoginWithTheDefaults() {
        logIn(UserType.TUTOR.value)
        server.enqueue(MockResponse().setBody(settings))
        // A 500 on tabs sends even a logged-in tutor to the login screen.
        server.enqueue(MockResponse().setResponseCode(500))
        launch()

        val login = nextScreen()
        assertEquals(LoginLandingActivity::class.java.name, login.component!!.className)
        // The login extras here are 0, 1 and 1 although the settings response said 1, 0 and 0, so
        // this path uses fixed defaults instead of the fetched options.
        assertEquals(0, login.getIntExtra("PARAM_LOGIN_TYPE", -1))
        assertEquals(1, login.getIntExtra("PARAM_PARENT_LOGIN", -1))
        assertEquals(1, login.getIntExtra("PARAM_MANUAL_OTP", -1))
        assertFalse(ValmeraApplication.bottomTabsEnabled)
    }

    @Test
    fun backendDownRetryAsksAgainThenRoutesWithTheDefaultCountry() {
        server.enqueue(MockResponse().setResponseCode(503))
        // The retry response has deviceCountry null, so the login screen falls back to IN.
        server.enqueue(MockResponse().setBody(settings.replace("\"AE\"", "null")))
        launch()

        // The positive button repeats the settings call, giving the second request.
        errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = nextScreen()
        assertEquals(LoginLandingActivity::class.java.name, login.component!!.className)
        assertEquals("IN", login.getStringExtra("PARAM_COUNTRY_CODE"))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun backendDownExitClosesAndALoggedInUserGoesHome() {
        server.enqueue(MockResponse().setResponseCode(503))
        val splash = launch()
        // The negative button finishes the splash without routing anywhere.
        errorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { splash.isFinishing }

        logIn(UserType.STUDENT.value)
        server.enqueue(MockResponse().setResponseCode(503))
        // A logged-in student is routed home even when settings fail, and no tabs call follows.
        // That makes two requests over both launches, one each.
        launch()
        assertEquals(StudentHomeActivity::class.java.name, nextScreen().component!!.className)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aClonedProcessClosesTheSplash() {
        val manager = app.getSystemService(ActivityManager::class.java)
        // Reports the current pid under a process name ending in .clone, which the splash treats
        // as a cloned app.
        shadowOf(manager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            processName = "com.example.learnapp.clone"
        }))
        server.enqueue(MockResponse().setBody(settings))
        val splash = launch()

        waitUntil { splash.isFinishing }
        assertEquals("Cloning this app is restricted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUpdatedApkIsLoggedAndTheStoresReferrerIsSavedOnce() {
        // An older saved version makes this launch count as an update, so apk_updated is logged
        // and 1.0.0 is saved.
        dataManager().saveAppVersion("0.9.0")
        server.enqueue(MockResponse().setBody(settings))
        val splash = launch()
        assertEquals("1.0.0", dataManager().getSavedAppVersion())
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("apk_updated") })

        var ended = false
        // A fake referrer client that is always ready, returns a fixed referrer and records when
        // endConnection is called.
        val client = object : InstallReferrerClient() {
            override fun isReady() = true
            override fun startConnection(listener: InstallReferrerStateListener) {}
            override fun endConnection() {
                ended = true
            }
            override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", "utm_source=ad") })
        }
        assertFalse(dataManager().isInstallReferrerSaved())
        // An OK setup result saves the referrer and ends the connection. The saved flag reads
        // false before and true after.
        InstallReferrerListener(client, splash).onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
        assertTrue(dataManager().isInstallReferrerSaved())
        assertTrue(ended)
    }
}
