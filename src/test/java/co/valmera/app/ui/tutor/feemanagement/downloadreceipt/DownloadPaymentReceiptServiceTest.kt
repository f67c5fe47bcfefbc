/*
 * Runs DownloadPaymentReceiptService under Robolectric against a MockWebServer, waits for the
 * service to stop itself, then checks the saved file and the notification posted under the start
 * id. A good download leaves the server's bytes in the file that DownloadFileHelper names for the
 * url path, with a notification that opens it as a PDF. A 500 leaves an error text with no tap
 * action.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.forgetFileProviderRoots
import testing.waitUntil
import utils.DownloadFileHelper

@RunWith(RobolectricTestRunner::class)
class DownloadPaymentReceiptServiceTest {
    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Clears the FileProvider's cached roots so this test's file folders are used rather than
     * those of an earlier test.
     */
    @Before
    fun setUp() = forgetFileProviderRoots()

    @After
    fun stop() = server.shutdown()

    private fun start(url: String, startId: Int): DownloadPaymentReceiptService {
        val service = Robolectric.setupService(DownloadPaymentReceiptService::class.java)
        val intent = Intent(context, DownloadPaymentReceiptService::class.java)
            .putExtra("param_bundle", Bundle().apply { putString("param_url", url) })
        service.onStartCommand(intent, 0, startId)
        // Waiting for stopSelf means the download has ended, so the checks below see the final
        // notification.
        waitUntil { shadowOf(service).isStoppedBySelf }
        return service
    }

    private fun bigText(id: Int) = shadowOf(manager).getNotification(id).extras.getCharSequence("android.bigText").toString()

    @Test
    fun downloadsTheReceiptAndOffersToOpenIt() {
        server.enqueue(MockResponse().setBody("%PDF receipt 42"))
        val service = start(server.url("/receipts/r42.pdf").toString(), 5)

        assertEquals("%PDF receipt 42", DownloadFileHelper.getDownloadFile(context, "/receipts/r42.pdf").readText())
        assertEquals("Downloaded \"r42.pdf\"", bigText(5))
        // The notification's PendingIntent holds the view intent, and Robolectric's shadow hands
        // it back.
        val open = shadowOf(shadowOf(manager).getNotification(5).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertEquals(5, shadowOf(service).stopSelfId)
    }

    @Test
    fun aServerErrorShowsTheErrorAndStops() {
        server.enqueue(MockResponse().setResponseCode(500))
        start(server.url("/receipts/r43.pdf").toString(), 6)

        assertEquals("Downloading error \"r43.pdf\"", bigText(6))
        assertNull(shadowOf(manager).getNotification(6).contentIntent)
        // A fresh service started with a null intent only stops itself with its start id.
        val restarted = Robolectric.setupService(DownloadPaymentReceiptService::class.java)
        restarted.onStartCommand(null, 0, 7)
        assertEquals(7, shadowOf(restarted).stopSelfId)
    }
}
