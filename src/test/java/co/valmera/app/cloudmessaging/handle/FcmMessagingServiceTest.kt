/*
 * Drives the messaging service's onMessageReceived and onNewToken under Robolectric against a mock
 * backend and checks what each push leaves behind: a posted notification, a started activity, a
 * log entry or a backend request. Every push goes through push, which hands a data map to the
 * service, reads back the one posted notification and then cancels all, so each call sees only its
 * own result. setUp logs in a tutor and saves organization details before the service is created.
 * Several assertions depend on that state: the org name, the promotional switch and the user id.
 */
package co.valmera.app.cloudmessaging.handle

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.deeplink.NotificationLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.dataManager
import testing.logIn
import testing.useBackend
import utils.Constants.UserType

@RunWith(RobolectricTestRunner::class)
class FcmMessagingServiceTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Sent as ceSecretKey in every push that should be accepted. A different value, or no key at
     * all, yields no notification.
     */
    private val key = "WU9VUl9DRV9TRUNSRVRfS0VZ"
    private lateinit var service: FcmMessagingService

    @Before
    fun setUp() {
        useBackend(server)
        // User id 7 is the value a chat deeplink's paramTwo is compared with in the chat test.
        logIn(UserType.TUTOR.value, userId = 7)
        // Gives {orgName} a value and keeps promotional pushes switched off until a test turns
        // them on.
        dataManager().saveOrganizationDetails(Gson().fromJson("""{"orgName":"Sunrise","isPromotionalNotificationsOn":0}""", OrganizationDetails::class.java))
        service = Robolectric.setupService(FcmMessagingService::class.java)
    }

    @After
    fun tearDown() = server.shutdown()

    /** Delivers the push and returns what it showed, clearing it. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        service.onMessageReceived(RemoteMessage(mapOf(*data)))
        // singleOrNull yields null when zero or more than one notification was posted. cancelAll
        // empties the shadow list so the next push starts clean.
        return notifications.allNotifications.singleOrNull().also { app.getSystemService(NotificationManager::class.java).cancelAll() }
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun aNewPushIsShownWithItsPictureButtonAndLanding() {
        // A real 4x4 PNG is served so the picture download decodes and the notification gets
        // EXTRA_PICTURE.
        val png = Buffer().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        server.enqueue(MockResponse().setBody(png))
        val shown = push("ceSecretKey" to key, "type" to "NEW_PUSH", "isPromotional" to "0", "titleText" to "Hi {userName}",
            "contentText" to "Welcome to {orgName}", "showPicture" to "1", "pictureUrl" to server.url("/p.png").toString(),
            "showActionButton" to "1", "actionButtonText" to "Open")!!
        // Placeholders are filled at display time: {userName} from the logged-in user and
        // {orgName} from the saved organization.
        assertEquals("Hi Asha", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Welcome to Sunrise", shown.text(Notification.EXTRA_TEXT))
        assertTrue(shown.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals("Open", shown.actions[0].title)
        val landing = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationLandingActivity::class.java.name, landing.component!!.className)
        // The landing intent carries the raw payload, so the placeholders are still unfilled
        // there.
        assertTrue(landing.getStringExtra("param_json_object")!!.contains("Hi {userName}"))

        // With isPromotionalNotificationsOn at 0, a push marked isPromotional is dropped. Saving 1
        // on the next line lets the same push through.
        assertNull(push("ceSecretKey" to key, "type" to "NEW_PUSH", "isPromotional" to "1", "titleText" to "Sale"))
        dataManager().saveOrganizationDetails(Gson().fromJson("""{"isPromotionalNotificationsOn":1}""", OrganizationDetails::class.java))
        assertEquals("Sale", push("ceSecretKey" to key, "type" to "NEW_PUSH", "isPromotional" to "1", "titleText" to "Sale")!!.text(Notification.EXTRA_TITLE))
        // With no organization saved, {orgName} is left as literal text.
        dataManager().saveOrganizationDetails(null)
        assertEquals("Hi {orgName}", push("ceSecretKey" to key, "type" to "NEW_PUSH", "isPromotional" to "0", "titleText" to "Hi {orgName}")!!.text(Notification.EXTRA_TITLE))
    }

    @Test
    fun legacyPushesAreTitledByPayloadOrTypeAndFallBackToBigText() {
        // The attachment fetch gets a 404. The push is still shown, with the message in big text
        // and no picture.
        server.enqueue(MockResponse().setResponseCode(404))
        val shown = push("ceSecretKey" to key, "type" to "fee_reminder", "message" to "Pay {orgName}", "attachment-url" to server.url("/gone.png").toString())!!
        // With no title in the payload, the title is the app name plus the type turned into words,
        // so fee_reminder becomes Fee reminder.
        assertEquals("Valmera: Fee reminder", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Pay Sunrise", shown.text(Notification.EXTRA_BIG_TEXT))
        assertEquals("Notice", push("ceSecretKey" to key, "type" to "notice", "title" to "Notice")!!.text(Notification.EXTRA_TITLE))
    }

    @Test
    fun aMarketingCollateralPushOpensOverItsParentAndTheLandingOpensDeeplinks() {
        val deeplink = """{"screen":"SCREEN_MARKETING_COLLATERAL","paramOne":"2","paramTwo":"posters"}"""
        // savedIntents holds a back stack: the home screen opened on the grow tab, then the
        // collateral screen on top with paramTwo as its category.
        val stack = shadowOf(push("ceSecretKey" to key, "type" to "grow", "deeplink" to deeplink)!!.contentIntent).savedIntents
        assertEquals(HomeActivity::class.java.name, stack[0].component!!.className)
        assertEquals("SCREEN_GROW", stack[0].getStringExtra("PARAM_TAB_NAME"))
        assertEquals(MarketingCollateralActivity::class.java.name, stack[1].component!!.className)
        assertEquals("posters", stack[1].getStringExtra("PARAM_CATEGORY_INFO"))

        // Gson().toJson(deeplink) quotes the deeplink, so the landing activity receives it as a
        // JSON string inside the payload, the same shape the service puts in param_json_object.
        Robolectric.buildActivity(NotificationLandingActivity::class.java, Intent(app, NotificationLandingActivity::class.java)
            .putExtra("param_json_object", """{"deeplink":${Gson().toJson(deeplink)}}""")).setup()
        // The landing activity passes paramOne through as the screen position.
        assertEquals("2", shadowOf(app).nextStartedActivity.getStringExtra("PARAM_SCREEN_POSITION"))
    }

    @Test
    fun chatSignOutAndChatServicePushesAreHandledWithoutANotification() {
        val chat = """{"screen":"CHAT_DETAILS","paramTwo":"%d","paramFour":"x"}"""
        // A chat push whose paramTwo (9) differs from the logged-in id 7 is dropped. With 7 it is
        // shown.
        assertNull(push("ceSecretKey" to key, "type" to "chat", "deeplink" to chat.format(9)))
        assertTrue(push("ceSecretKey" to key, "type" to "chat", "deeplink" to chat.format(7)) != null)

        // A push that has a source field and no key shows nothing and is only logged under its own
        // tag.
        assertNull(push("source" to "freshchat", "message" to "hello"))
        assertTrue(ShadowLog.getLogsForTag("Freshchat").isNotEmpty())

        // authenticated 0 shows nothing and instead opens settings carrying the log-out flag.
        assertNull(push("ceSecretKey" to key, "authenticated" to "0"))
        assertTrue(shadowOf(app).nextStartedActivity.run { component!!.className == SettingsActivity::class.java.name && hasExtra("PARAM_LOG_OUT") })
    }

    @Test
    fun withoutAUserOnlyUnregisteredPushesShowAndAWrongKeyShowsNothing() {
        // Both a wrong key and a missing key show nothing, even while a user is still logged in.
        assertNull(push("ceSecretKey" to "bm9wZQ==", "type" to "notice", "title" to "Nope"))
        assertNull(push("type" to "notice", "title" to "Nope"))
        // refreshUserData leaves no user logged in. After that, a correct key alone is not enough;
        // only pushes marked isUserUnregistered are shown.
        service.refreshUserData()
        assertFalse(dataManager().isUserLoggedIn())
        assertNull(push("ceSecretKey" to key, "type" to "notice", "title" to "Hi"))
        assertEquals("Hi", push("ceSecretKey" to key, "type" to "notice", "title" to "Hi", "isUserUnregistered" to "1")!!.text(Notification.EXTRA_TITLE))
    }

    @Test
    fun aNewTokenIsRegisteredWithTheBackend() {
        // A response is queued first so the token upload completes. takeRequest then reads the
        // path and body that were sent.
        server.enqueue(MockResponse().setBody("{}"))
        service.onNewToken("device-token-1")
        val request = server.takeRequest()
        assertEquals("/api/fcm-token", request.path)
        assertEquals("""{"token":"device-token-1"}""", request.body.readUtf8())
    }
}
