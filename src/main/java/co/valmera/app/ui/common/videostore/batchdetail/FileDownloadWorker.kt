/*
 * Downloads one file in the background as a WorkManager job and mirrors its progress and outcome
 * in one system notification. The companion Enqueuer puts the URL, file name and optional
 * directory into input data and enqueues unique work named after the file. doWork reads these
 * values back, posts a progress notification, starts a PRDownloader download and then blocks on a
 * latch. The download listeners update the notification, store the final Result in results and
 * release the latch, so doWork returns whatever they stored. The notification's cancel button
 * broadcasts to ZIPFileReceiver, which cancels downloads and removes the notification.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import co.valmera.app.ValmeraApplication
import co.valmera.app.R

import java.io.File
import java.util.concurrent.TimeUnit

import files.DownloadedFileHandler

import common.AppUtils

import utils.FileHelper
import utils.FileIntentHelper

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress

/**
 * Runs on a WorkManager background thread, and doWork must not return before the asynchronous
 * download finishes, so it waits on a latch.
 */
class FileDownloadWorker(appContext : Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Set in showProgressNotification. updateProgress and showDownloadResult check isInitialized,
     * so calls made before that point do nothing.
     */
    private lateinit var notificationManager: NotificationManager
    /**
     * showDownloadResult replaces this with a fresh builder, so the result notification has no
     * progress bar or cancel action from the download phase.
     */
    lateinit var notification : NotificationCompat.Builder
    private lateinit var bigTextStyle: NotificationCompat.BigTextStyle
    /**
     * One id serves the progress and result notifications, so each notify replaces the previous
     * one. The cancel receiver gets the id through an intent extra.
     */
    private val notificationId = 112
    private val maxProgress = 100
    /**
     * Percent from the previous progress callback. The value 0 means no callback has arrived yet,
     * and onProgress uses that to skip the first update.
     */
    private var lastProgress = 0
    private var fileName: String? = ""
    private var directoryName: String? = ""
    /**
     * Single-slot holder that the download callbacks write and doWork reads after the latch. It
     * stays retry if await is interrupted before any callback runs.
     */
    internal var results: Array<Result> = arrayOf(Result.retry())
    /**
     * Count of one, so the first of onError, onDownloadComplete or the cancel path releases
     * doWork. Later countDown calls have no effect.
     */
    private val downloadLatch = java.util.concurrent.CountDownLatch(1)
    private val progressIntervalMs = 1000
    /**
     * Starts at construction time, so the first throttled update needs more than a second to pass
     * after the worker object is created.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    override fun doWork(): Result {
        // Keys must match those written by the Enqueuer functions. The directory is absent when
        // enqueueDownload was used, which leaves it null.
        val downloadUrl = inputData.getString("param_download_url")
        fileName = inputData.getString("param_file_name")
        directoryName = inputData.getString("PARAM_DIRECTORY_NAME")

        // runAttemptCount is 0 on the first run, so runs 0 and 1 download and any run with a count
        // of 2 or more fails at once.
        if(runAttemptCount > 1){
            return Result.failure()
        }

        if(AppUtils.isNotEmpty(downloadUrl)){
            // Must come before startDownload because it initializes notificationManager and
            // notification, which the listeners need in order to update anything.
            showProgressNotification()
            startDownload(downloadUrl)
        } else {
            return Result.failure()
        }
        // Blocks until one of the download callbacks stores a result and releases the latch
        try {
            downloadLatch.await()
        }catch (e : InterruptedException){
            e.printStackTrace()
        }
        // Returns the result stored by a callback, or the initial retry if the wait was
        // interrupted first.
        return results[0]
    }

    /**
     * Cancel path from startDownload. It mirrors onError but takes the worker as a parameter
     * instead of using this.
     */
    private fun onDownloadFailed(worker: FileDownloadWorker) {
        worker.results[0] = Result.failure()
        // The latch is released before the notification work, so doWork may return while this
        // callback is still updating the notification.
        worker.downloadLatch.countDown()
        val message = worker.applicationContext.getString(R.string.download_failed)
        worker.showDownloadResult(message, worker.fileName, false)
        PRDownloader.cleanUp(1)
    }

    private fun onProgress(worker: FileDownloadWorker, progress: Progress) {
        // An unknown or zero total size gives no percentage, and returning here avoids dividing by
        // zero.
        if (progress.totalBytes <= 0L) return
        // Example: 512 of 2048 bytes times 100 gives 51200, and 51200 / 2048 gives 25. Multiplying
        // first keeps precision under Long integer division.
        val progressPercent = (progress.currentBytes * worker.maxProgress / progress.totalBytes).toInt()
        // Updates only when a previous percent exists, the value changed and more than
        // progressIntervalMs has passed. Otherwise it only records the percent.
        if (worker.lastProgress != 0 && worker.lastProgress != progressPercent) {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - worker.lastUpdateTime > worker.progressIntervalMs) {
                worker.updateProgress(progressPercent)
                worker.lastUpdateTime = currentTimeMillis
            }
        }
        worker.lastProgress = progressPercent
    }

    // Handles the notification's cancel action
    class ZIPFileReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // Falls back to -1 when the extra is missing, and cancel is then called with that
                // id.
                val notificationId = it.getIntExtra("NOTIFICATION_ID", -1)
                // Cancels every PRDownloader download, not only this worker's, and each download's
                // cancel listener then runs onDownloadFailed.
                PRDownloader.cancelAll()
                context?.let { ctx ->
                    NotificationManagerCompat.from(ctx).cancel(notificationId)
                }
            }
        }
    }

    private fun onPause() {}
    private fun onStart() {}

    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannel()  {
        // The channel id must match the one both notification builders use.
        val channel = NotificationChannel("co.valmera.bmc.notifications_default", "Default", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.enableVibration(true)
        // The sound is addressed by an android.resource URI built from the package name and a raw
        // resource id.
        channel.setSound(Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.mypizza}"), AudioAttributes.Builder().setContentType(
            AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        // The pattern alternates off and on durations: no delay, then 100 ms of vibration.
        channel.vibrationPattern = longArrayOf(0, 100)
        notificationManager.createNotificationChannel(channel)
    }

    private fun startDownload(downloadUrl: String?) {
        // Falls back to the helper's default directory when no directory was passed. The same path
        // is later used to find the file for processing.
        val relativePath: String? = if(AppUtils.isNotEmpty(directoryName)) directoryName else FileHelper.getDefaultDirectory(applicationContext)
        PRDownloader.download(downloadUrl, relativePath, fileName)
                .build()
                .setOnStartOrResumeListener { onStart() }
                .setOnPauseListener { onPause() }
                .setOnCancelListener { onDownloadFailed(this) }
                .setOnProgressListener { progress ->
                    onProgress(this, progress)
                }
                .start(object : OnDownloadListener {
                    override fun onError(error: com.downloader.Error) {
                        results[0] = Result.failure()
                        downloadLatch.countDown()
                        val message =  applicationContext.getString(R.string.download_failed)
                        showDownloadResult(message, fileName, false)
                        PRDownloader.cleanUp(1)
                    }

                    override fun onDownloadComplete() {
                        results[0] = Result.success()
                        downloadLatch.countDown()
                        val message =  applicationContext.getString(R.string.downloaded_successfully)
                        showDownloadResult(message, fileName, true)
                        PRDownloader.cleanUp(1)
                        // Only supported file types get their URL-derived key saved and the file
                        // at relativePath/fileName processed. This runs after the worker has
                        // already been released.
                        fileName?.let { fileName ->
                            if (DownloadedFileHandler.isSupported(fileName)) {
                                val key = DownloadedFileHandler.getKey(downloadUrl)
                                ValmeraApplication.getInstance().getDataManager().saveDownloadKey(key)
                                DownloadedFileHandler.process(File(relativePath, fileName), ValmeraApplication.context)
                            }
                        }
                    }
                })
    }

    private fun updateProgress(progress_percent: Int) {
        if (::notification.isInitialized && ::notificationManager.isInitialized) {
            // At 100 percent the notification becomes a dismissible completed state with no
            // progress bar. Below that it stays ongoing with a determinate bar.
            if (progress_percent == maxProgress) {
                notification.setContentText(applicationContext.getString(R.string.downloaded_successfully))
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setAutoCancel(true)
            } else {
                notification.setContentText("${progress_percent}%")
                    .setProgress(maxProgress, progress_percent, false)
                    .setOngoing(true)
                    .setAutoCancel(false)
            }
            notificationManager.notify(notificationId, notification.build())
        }
    }

    private fun showDownloadResult(message: String, fileName: String?, status: Boolean) {
        if (::notification.isInitialized && ::notificationManager.isInitialized) {
            // Removes the progress notification before posting the result under the same id.
            notificationManager.cancel(notificationId)
            bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText("$fileName $message")

            notification = NotificationCompat.Builder(applicationContext, "co.valmera.bmc.notifications_default")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(message)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setContentText(fileName)
                .setProgress(0, 0, false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
                .setAutoCancel(true)
                .setStyle(bigTextStyle)

            // Only successful downloads get a tap action that opens the file.
            if(status){
                try {
                    // Looks the file up by name through FileHelper, not through relativePath.
                    val file : File? = fileName?.let { FileHelper.getFile(applicationContext, it) }
                    val resultIntent = FileIntentHelper.getOpenFileIntent(applicationContext, file)
                    // The current time, truncated to Int, is the request code, so each result gets
                    // its own PendingIntent instead of updating an earlier one.
                    notification.setContentIntent(PendingIntent.getActivity(applicationContext, (System.currentTimeMillis()).toInt(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }catch (e: java.lang.Exception){
                    // Any exception while building the open intent shows a toast instead. The
                    // result notification is still posted, without a tap action.
                    Toast.makeText(applicationContext, applicationContext.getString(R.string.no_application_found_to_open_the_file), Toast.LENGTH_SHORT).show()
                }
            }
            notificationManager.notify(notificationId, notification.build())
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun showProgressNotification() {
        // Must run before the other notification methods, which check whether this field is
        // initialized.
        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)   {
            createNotificationChannel()
        }
        val intent = Intent(ValmeraApplication.context, ZIPFileReceiver::class.java)
        intent.putExtra("NOTIFICATION_ID", notificationId)
        // A fixed request code means each progress notification reuses the same broadcast
        // PendingIntent.
        val btPendingIntent =  PendingIntent.getBroadcast(ValmeraApplication.context, 101, intent, PendingIntent.FLAG_MUTABLE)

        notification = NotificationCompat.Builder(applicationContext, "co.valmera.bmc.notifications_default")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(applicationContext.getString(R.string.downloading_file))
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setContentText(applicationContext.getString(R.string.downloading))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_doc))
                .setOngoing(true)
                .setProgress(maxProgress, 0, true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_close, applicationContext.getString(R.string.cancel), btPendingIntent)
        notificationManager.notify(notificationId, notification.build())
    }

    companion object Enqueuer {

         /**
          * Schedules without a directory, so the worker uses the default directory.
          */
         fun enqueueDownload(context: Context, downloadUrl: String?, fileName: String?): Pair<WorkManager, OneTimeWorkRequest> {
            val workManager = WorkManager.getInstance(context)
            val data = Data.Builder()
                .putString("param_download_url", downloadUrl)
                .putString("param_file_name", fileName)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Requires a network connection, and retries back off exponentially.
            val workRequest =
                OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        1,
                        TimeUnit.SECONDS
                    )
                    .build()

            // Unique work named after the file replaces any pending or running job with that name.
            // With a null name nothing is enqueued, but the pair is still returned.
            fileName?.let { workManager.beginUniqueWork(it, ExistingWorkPolicy.REPLACE, workRequest).enqueue() }
            return Pair(workManager, workRequest)
        }

        /**
         * Same as enqueueDownload but also passes the directory, which the worker uses as the
         * download path when it is not empty.
         */
        fun enqueueDownloadWithDirectory(
            context: Context,
            downloadUrl: String?,
            fileName: String?,
            directoryName: String?
        ): Pair<WorkManager, OneTimeWorkRequest> {
            val workManager = WorkManager.getInstance(context)
            val data = Data.Builder()
                .putString("param_download_url", downloadUrl)
                .putString("param_file_name", fileName)
                .putString("PARAM_DIRECTORY_NAME", directoryName)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .build()
            fileName?.let { workManager.beginUniqueWork(it, ExistingWorkPolicy.REPLACE, workRequest).enqueue() }
            return Pair(workManager, workRequest)
        }
    }
}
