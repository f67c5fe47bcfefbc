/*
 * Opens the settings screen under Robolectric for different user types against a mock backend and
 * checks where each row, switch and dialog leads. Every open needs an organization response queued
 * first, built by org; its latestApkVersion drives the update row. open waits until the version
 * label is filled before returning. nextScreen and clickDialog wait for asynchronous work to start
 * an activity or show a dialog before acting, so each step runs in the order the screen produces
 * them.
 */
package co.valmera.app.ui.common.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import data.UnauthenticatedEvent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.dataManager
import testing.logIn
import testing.useBackend
import testing.waitUntil
import utils.Constants.UserType

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * In these tests 1.0.0 gives an Up to date label and 1.2.0 gives Update. apkURL points at the
     * mock server.
     */
    private fun org(latest: String) = MockResponse().setBody("""{"latestApkVersion":"$latest","latestApkVersionCode":5,
        "apkURL":"${server.url("/f/app.apk")}","privacyPolicyUrl":"https://org.test/privacy",
        "helpAndSupport":{"deeplink":{"screen":"SCREEN_HELP"}}}""")

    @Before
    fun setUp() = useBackend(server)

    @After
    fun tearDown() = server.shutdown()

    private fun open(intent: Intent = Intent(app, SettingsActivity::class.java)): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Waiting for a non-empty version label lets the organization response arrive before any
        // row is clicked.
        waitUntil { activity.findViewById<View>(R.id.tv_version).let { (it as android.widget.TextView).text.isNotEmpty() } }
        return activity
    }

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun nextScreen(): Intent {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun clickDialog(which: Int) {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The latest dialog may be an appcompat or a framework AlertDialog, so the button is taken
        // from whichever type it is.
        val dialog = ShadowDialog.getLatestDialog()
        (if (dialog is AlertDialog) dialog.getButton(which) else (dialog as android.app.AlertDialog).getButton(which)).performClick()
    }

    @Test
    fun aTutorsRowsOpenTheirScreens() {
        logIn(UserType.TUTOR.value)
        // The can_delete_users preference decides where the delete-user row goes:
        // DeleteUserActivity when true, the home screen when false. It is read again on each
        // click.
        dataManager().prefs.edit().putBoolean("can_delete_users", true).commit()
        server.enqueue(org("1.0.0"))
        // The debuggable flag is set before the screen opens. In this test, tapping the version
        // then opens the build info screen.
        app.applicationInfo.flags = app.applicationInfo.flags or android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
        val settings = open()
        // A logged-in tutor has no login button, and the delete-user row is labelled Registered
        // users.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btn_login).visibility)
        assertEquals("Registered users", settings.findViewById<android.widget.TextView>(R.id.tv_delete_user).text)

        settings.click(R.id.tv_privacy_policy)
        assertEquals("https://org.test/privacy", nextScreen().dataString)
        settings.click(R.id.tv_custom_grading)
        assertEquals(CustomGradingActivity::class.java.name, nextScreen().component!!.className)
        settings.click(R.id.ll_delete_user)
        assertEquals(DeleteUserActivity::class.java.name, nextScreen().component!!.className)
        dataManager().prefs.edit().putBoolean("can_delete_users", false).commit()
        settings.click(R.id.ll_delete_user)
        assertEquals(HomeActivity::class.java.name, nextScreen().component!!.className)
        settings.click(R.id.tv_version)
        assertEquals(co.valmera.app.ValmeraBuildInfo::class.java.name, nextScreen().component!!.className)

        settings.click(R.id.ll_notification_settings)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The notification row shows a custom dialog whose positive button opens the channel
        // notification settings.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_positive).performClick()
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, nextScreen().action)
    }

    @Test
    fun aGuestsLoginButtonLeadsThroughTheSplashToLogin() {
        logIn(UserType.GUEST.value)
        server.enqueue(org("1.0.0"))
        val settings = open()
        // A guest sees neither the sign-out row nor custom grading.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ll_sign_out).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_custom_grading).visibility)

        settings.click(R.id.btn_login)
        val splash = nextScreen()
        // The login button opens the splash with the guest sign-up flag. Running that splash with
        // loginType 1 routes on to the login landing screen.
        assertTrue(splash.getBooleanExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN", false))
        server.enqueue(MockResponse().setBody("""{"data":{"loginType":1}}"""))
        Robolectric.buildActivity(KSplashActivity::class.java, splash).setup()
        assertEquals(LoginLandingActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun theSwitchesStoreTheirValues() {
        // Picture-in-picture is declared supported so the pip switch can store its value.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        logIn(UserType.STUDENT.value)
        server.enqueue(org("1.0.0"))
        val settings = open()
        // Each switch is clicked once. Afterwards the two boolean switches read false,
        // auto_play_flag is 1, and pip and auto-update are on.
        for (id in listOf(R.id.switch_notifications, R.id.switch_auto_play_state, R.id.switch_auto_play, R.id.switch_pip, R.id.switch_auto_update)) {
            settings.click(id)
        }
        val prefs = dataManager().prefs
        assertFalse(prefs.getBoolean("notifications_enabled", true))
        assertFalse(prefs.getBoolean("auto_play_state", true))
        assertEquals(1, prefs.getInt("auto_play_flag", 0))
        assertTrue(prefs.getBoolean("pip_enabled", false))
        assertTrue(dataManager().isAutoUpdateEnabled())
        // A second click sets the flag back to 0. A freshly opened screen then shows the switch
        // unchecked, so its state comes from the stored flag.
        settings.click(R.id.switch_auto_play)
        assertEquals(0, prefs.getInt("auto_play_flag", 1))
        server.enqueue(org("1.0.0"))
        assertFalse(open().findViewById<android.widget.CompoundButton>(R.id.switch_auto_play).isChecked)
    }

    @Test
    fun checkForUpdateIsUpToDateOrDownloadsTheNewerApk() {
        // A test WorkManager is installed so the update download can be enqueued and looked up by
        // name.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server.enqueue(org("1.0.0"))
        open().apply { click(R.id.tv_check_update) }.let {
            assertEquals("Up to date", it.findViewById<android.widget.TextView>(R.id.tv_check_update).text)
        }

        server.enqueue(org("1.2.0"))
        val settings = open()
        assertEquals("Update", settings.findViewById<android.widget.TextView>(R.id.tv_check_update).text)
        // Updating goes through a confirmation, a storage permission request, a second
        // confirmation and a started activity answered with RESULT_OK. Only then is unique work
        // named after the version enqueued, so 1.2.0 gives update_1.2.0.apk.
        settings.click(R.id.tv_check_update)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { shadowOf(settings).lastRequestedPermission != null }
        // The grant is delivered by hand because Robolectric only records permission requests and
        // does not answer them.
        settings.onRequestPermissionsResult(1028, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        shadowOf(settings).receiveResult(nextScreen(), Activity.RESULT_OK, null)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_1.2.0.apk").get().size)
    }

    @Test
    fun signingOutTellsTheBackendAndLeavesTheUserLoggedOut() {
        logIn(UserType.TUTOR.value)
        server.enqueue(org("1.0.0"))
        // Two responses are queued: the organization load and the logout call. The two takeRequest
        // calls below read them in that order.
        server.enqueue(MockResponse().setBody("{}"))
        open().click(R.id.ll_sign_out)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The confirmation text names the app; the space before the question mark is part of the
        // string.
        assertEquals("Sign out from Valmera ?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming signs out locally, opens the splash and calls /api/logout on the backend.
        assertEquals(KSplashActivity::class.java.name, nextScreen().component!!.className)
        assertFalse(dataManager().isUserLoggedIn())
        server.takeRequest()
        assertEquals("/api/logout", server.takeRequest().path)

        logIn(UserType.TUTOR.value)
        // An UnauthenticatedEvent on the app bus starts an activity carrying the log-out flag.
        // Launching settings with that intent logs out and returns to the splash.
        ValmeraApplication.getInstance().getRxBus().send(UnauthenticatedEvent())
        val logOut = nextScreen()
        assertTrue(logOut.hasExtra("PARAM_LOG_OUT"))
        // One response is queued for the request this launch makes.
        server.enqueue(MockResponse().setBody("{}"))
        Robolectric.buildActivity(SettingsActivity::class.java, logOut).setup()
        assertEquals(KSplashActivity::class.java.name, nextScreen().component!!.className)
        assertFalse(dataManager().isUserLoggedIn())
    }
}
