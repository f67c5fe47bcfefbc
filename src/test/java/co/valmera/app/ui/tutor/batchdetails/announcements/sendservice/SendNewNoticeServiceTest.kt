/*
 * Drives SendNewNoticeService under Robolectric against a MockWebServer with a tutor logged in. It
 * reads each send's progress from the notification posted under that send's start id. One test
 * runs two sends on the same service, one with two files and one without, and checks three things:
 * their notifications advance apart, the service stops itself after both, and each request carries
 * the expected data. The other test checks that a failed upload ends the send with an error text
 * and no further requests.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.logIn
import testing.useBackend
import testing.waitUntil
import utils.Constants.UserType
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SendNewNoticeServiceTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One service object takes both sends of a test; the start id given to onStartCommand is also
     * the notification id that text looks up.
     */
    private val service = Robolectric.setupService(SendNewNoticeService::class.java)

    @Before
    fun setUp() {
        useBackend(server)
        logIn(UserType.TUTOR.value)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun send(startId: Int, text: String, vararg files: File) {
        val bundle = Bundle().apply {
            putString("param_text", text)
            putBoolean("param_notify", true)
            putStringArrayList("param_course_ids", arrayListOf("c1"))
            putStringArrayList("param_batch_ids", arrayListOf("b1", "b2"))
            putStringArrayList("param_student_ids", arrayListOf("s1"))
            putStringArrayList("param_files", ArrayList(files.map { it.path }))
        }
        service.onStartCommand(Intent(app, SendNewNoticeService::class.java).putExtra("param_bundle", bundle), 0, startId)
    }

    private fun text(startId: Int) = notifications.getNotification(startId)?.extras?.getCharSequence("android.bigText")?.toString()

    @Test
    fun twoSendsRunSideBySideEachUnderItsOwnNotification() {
        server.dispatcher = object : Dispatcher() {
            // Reads the uploaded file's name from a copy of the multipart body, so the recorded
            // body is left unread, and answers with a url built from that name; every response is
            // held back 300 ms so both sends are in flight at the same time.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/api/files") {
                val name = Regex("filename=\"([^\"]+)\"").find(request.body.clone().readUtf8())!!.groupValues[1]
                MockResponse().setBody("""{"url":"https://files.test/$name"}""").setBodyDelay(300, TimeUnit.MILLISECONDS)
            } else MockResponse().setBody("""{"id":1}""").setBodyDelay(300, TimeUnit.MILLISECONDS)
        }
        val files = listOf("plan.pdf", "map.png").map { File(app.filesDir, it).apply { writeText("content of $it") } }
        send(1, "Exam on Monday", *files.toTypedArray())
        send(2, "Holiday")

        // Two files plus the notice post make three steps for this send, so the first upload shows
        // 1/3; the send without files goes straight to sending.
        waitUntil { text(1) == "Uploading 1/3 - 'Exam on Monday'" }
        waitUntil { text(2) == "Sending announcement - 'Holiday'" }
        waitUntil { text(1) == "Uploaded - 'Exam on Monday'" && text(2) == "Uploaded - 'Holiday'" }
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Two uploads and two notice posts, so exactly four requests.
        val requests = List(4) { server.takeRequest() }
        assertEquals(2, requests.count { it.path == "/api/files" })
        val notice = requests.filter { it.path == "/api/notices" }.map { JsonParser.parseString(it.body.readUtf8()).asJsonObject }
            .single { it["text"].asString == "Exam on Monday" }
        assertEquals("""["https://files.test/plan.pdf","https://files.test/map.png"]""", notice["attachments"].toString())
        assertEquals("""["b1","b2"]""", notice["batchIds"].toString())
        assertTrue(notice["notify"].asBoolean)
        // The token is the one logIn stored in the preferences.
        assertEquals("token-7", requests[0].getHeader("Authorization"))
    }

    @Test
    fun aFailingBackendShowsTheUploadError() {
        server.enqueue(MockResponse().setResponseCode(500))
        send(3, "Fees due", File(app.filesDir, "fees.pdf").apply { writeText("fees") })

        waitUntil { text(3) == "Uploading error - 'Fees due'" }
        waitUntil { shadowOf(service).isStoppedBySelf }
        // The 500 on the upload ended the send, so the notice was never posted.
        assertEquals(1, server.requestCount)
        // A null intent gives START_NOT_STICKY and stops the service with that start id.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 4))
        assertEquals(4, shadowOf(service).stopSelfId)
    }
}
