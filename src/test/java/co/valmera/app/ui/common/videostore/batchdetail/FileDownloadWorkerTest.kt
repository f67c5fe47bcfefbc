/*
 * Runs the file download worker two ways: through WorkManager's test driver and directly through
 * TestWorkerBuilder, with a mock server serving the bytes. enqueueDownload and
 * enqueueDownloadWithDirectory return the WorkManager and the request. run releases the request by
 * marking its constraints met, and with a synchronous executor the work finishes before its state
 * is read. The worker reports through notification 112, whose title and actions the tests read.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.dataManager
import testing.forgetFileProviderRoots
import testing.waitUntil
import utils.FileHelper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileDownloadWorkerTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        forgetFileProviderRoots()
        // A synchronous executor makes the work run inside setAllConstraintsMet, so run reads a
        // final state.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun run(work: Pair<WorkManager, OneTimeWorkRequest>): WorkInfo.State {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.second.id)
        return work.first.getWorkInfoById(work.second.id).get()!!.state
    }

    /**
     * Reads the title of notification 112, which the worker posts for progress and result. It is
     * null while no notification is posted.
     */
    private fun title() = notifications.getNotification(112)?.extras?.getString("android.title")

    @Test
    fun downloadsIntoTheDefaultOrTheGivenDirectoryAndOffersToOpenTheFile() {
        server.enqueue(MockResponse().setBody("chapter one"))
        assertEquals(WorkInfo.State.SUCCEEDED, run(FileDownloadWorker.enqueueDownload(app, server.url("/f/notes.pdf").toString(), "notes.pdf")))
        // Without a directory, the file lands where FileHelper.getFile resolves the name.
        assertEquals("chapter one", FileHelper.getFile(app, "notes.pdf").readText())
        waitUntil { title() == "Downloaded successfully" }
        // The success notification opens the file with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(notifications.getNotification(112).contentIntent).savedIntent.action)

        val dir = File(app.filesDir, "videos")
        server.enqueue(MockResponse().setBody("frames"))
        assertEquals(WorkInfo.State.SUCCEEDED,
            run(FileDownloadWorker.enqueueDownloadWithDirectory(app, server.url("/f/clip.mp4").toString(), "clip.mp4", dir.path)))
        assertEquals("frames", File(dir, "clip.mp4").readText())
    }

    @Test
    fun aDownloadedApkSavesItsKeyAndOpensTheInstaller() {
        server.enqueue(MockResponse().setBody("apk bytes"))
        // An .apk name makes the worker open the installer and store the name under download_key.
        assertEquals(WorkInfo.State.SUCCEEDED, run(FileDownloadWorker.enqueueDownload(app, server.url("/f/app-2.apk").toString(), "app-2.apk")))

        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        assertEquals("app-2.apk", dataManager().prefs.getString("download_key", null))
    }

    @Test
    fun aServerErrorFailsTheWorkAndAThirdAttemptFailsAtOnce() {
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(WorkInfo.State.FAILED, run(FileDownloadWorker.enqueueDownload(app, server.url("/f/gone.pdf").toString(), "gone.pdf")))
        waitUntil { title() == "Download failed" }

        // setRunAttemptCount(2) makes this the third attempt, which fails without any request. The
        // single request counted is the earlier 404.
        val worker = TestWorkerBuilder.from(app, FileDownloadWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(Data.Builder().putString("param_download_url", server.url("/f/x.pdf").toString())
                .putString("param_file_name", "x.pdf").build())
            .setRunAttemptCount(2).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
        assertEquals(1, server.requestCount)
        // An empty URL fails at once.
        assertEquals(ListenableWorker.Result.failure(), TestWorkerBuilder.from(app, FileDownloadWorker::class.java,
            Executors.newSingleThreadExecutor()).setInputData(Data.Builder().putString("param_download_url", "").build()).build().doWork())
    }

    @Test
    fun theNotificationsCancelActionStopsTheDownloadAndFailsTheWork() {
        // 200,000 bytes sent 8,192 at a time every 100 ms take 25 chunks, about 2.5 seconds, which
        // leaves time to cancel mid-download.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(200_000)))
            .throttleBody(8192, 100, TimeUnit.MILLISECONDS))
        val worker = TestWorkerBuilder.from(app, FileDownloadWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(Data.Builder().putString("param_download_url", server.url("/f/big.zip").toString())
                .putString("param_file_name", "big.zip").build()).build()
        // doWork blocks, so it runs on its own thread while the test waits for the progress
        // notification and taps cancel.
        val result = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { worker.doWork() }

        waitUntil { server.requestCount == 1 && title() == "Downloading file" }
        // The first action on the progress notification is cancel. Sending it stops the transfer,
        // the work fails and the partial file is gone.
        notifications.getNotification(112).actions[0].actionIntent.send()
        waitUntil { result.isDone }
        assertEquals(ListenableWorker.Result.failure(), result.get())
        assertEquals(false, FileHelper.getFile(app, "big.zip").exists())
    }

}
