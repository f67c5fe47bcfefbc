/*
 * Runs announcement sending as a started Android service. Each start command's param_bundle and
 * start id are wrapped in a Message and handed to a NoticeSendTask on the shared AsyncTask thread
 * pool. The task reports back through the NoticeSendCallback methods. This service forwards most
 * of them to the injected NoticeSendPresenter, and handles the rest itself by posting upload
 * notifications, preparing files or stopping itself by start id. On every start, dependencies are
 * injected and the presenter is attached before the task runs; the presenter is detached when the
 * service is destroyed.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;

import components.DaggerServiceComponent;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import modules.ServiceModule;

import presenters.NoticeSendPresenter;

import utils.UploadFileHelper;

/**
 * Each start launches its own task with this service as callback, so callbacks for several sends
 * can arrive while the service lives.
 */
public class SendNewNoticeService extends Service implements NoticeSendTask.NoticeSendCallback {

    public static final String TAG = SendNewNoticeService.class.getSimpleName();

    /**
     * Filled by injectDependencies, so it stays null until the first start that carries an intent,
     * which onDestroy checks for.
     */
    @Inject
    public NoticeSendPresenter presenter;

    /**
     * The task's progress callbacks are passed to the presenter unchanged; the service keeps no
     * state of its own about a send.
     */
    @Override
    public void onNoticeSendStarted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, ArrayList<Attachment> uploadedFiles, String text, ArrayList<String> filesToUpload, boolean notify, int r_id) {
        presenter.onNoticeSendStarted(from, id, courseIds, batchIds, studentIds, uploadedFiles, text, filesToUpload, notify, r_id);
    }

    @Override
    public void onBatchNoticeSent(int from, ArrayList<BatchBaseModel> batches, ArrayList<String> uploadedFiles, ArrayList<String> filesToUpload, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify) {
        presenter.onBatchNoticeSent(from, batches, uploadedFiles, filesToUpload, studentIds, text, usersAdded, notify);

    }

    @Override
    public void onNoticeSendCompleted(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded, boolean notify) {
        presenter.onNoticeSendCompleted(from, id, courseIds, batchIds, studentIds, text, usersAdded, notify);
    }

    /**
     * Posts or replaces the notification for one send, keyed by requestId, so each later call for
     * the same start id overwrites the earlier state. id picks the stage: 1 in progress, 2
     * finished, 3 failed. batches is not read here.
     */
    @Override
    public void showUploadNotification(boolean isVisible, int id, int requestId, ArrayList<BatchBaseModel> batches, ArrayList<String> uploadedFiles, ArrayList<String> filesToUpload, ArrayList<String> studentIds, String text, ArrayList<String> usersAdded) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final String default_notification_channel_id = "co.valmera.bmc.notifications_default";
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, default_notification_channel_id);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

            if (id == 1) {
                if (isVisible) {
                    // Counts the item now being worked on as one past the users already added. For
                    // example, 2 users added, 4 student ids, 1 uploaded file and 2 files to upload
                    // give finished 3 and total 7, shown as the uploading label, then 3/7, then
                    // the quoted text.
                    String finished = String.valueOf(usersAdded.size() + 1);
                    String total = String.valueOf(studentIds.size() + uploadedFiles.size() + filesToUpload.size());
                    style.bigText(getString(R.string.txt_uploading) + " " + finished + "/" + total + " - '" + text + "'");

                } else {
                    style.bigText(getString(R.string.sending_announcement) + " - '" + text + "'");
                }

                mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
                // Max 0 with indeterminate true shows a moving bar, since no byte counts are given
                // here.
                mBuilder.setProgress(0, 0, true);
                // Kept while in progress so a tap does not clear the running status; the finished
                // and error stages auto-cancel instead.
                mBuilder.setAutoCancel(false);

            } else if (id == 2) {
                style.bigText(getString(R.string.txt_uploaded) + " - '" + text + "'");
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                mBuilder.setAutoCancel(true);
            } else if (id == 3) {
                style.bigText(getString(R.string.txt_uploading_error) + " - '" + text + "'");
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setAutoCancel(true);
            }

            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mBuilder.setContentTitle(getString(R.string.announcements));
            mBuilder.setStyle(style);

            // Failures while building or posting are caught and printed, so a notification problem
            // does not propagate into the task callback that called this.
            manager.notify(requestId, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNoticeSendProgress(int from, int id, ArrayList<String> courseIds, ArrayList<String> batchIds, ArrayList<String> studentIds, String text, ArrayList<String> filesToUpload, boolean notify) {
        presenter.onNoticeSendProgress(from, id, courseIds, batchIds, studentIds, text, filesToUpload, notify);
    }

    @Override
    public void stopServiceById(int requestId) {
        // stopSelf with a start id only stops the service if that id is the latest start, so a
        // finished send does not end a newer one still running.
        stopSelf(requestId);
    }

    @Override
    public File getFileForUpload(File file) {
        // Delegates to UploadFileHelper with this service as context and returns whatever file it
        // produces for the upload.
        return UploadFileHelper.prepareForUpload(this, file);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final void createNotificationChannel() {
        final String default_notification_channel_id = "co.valmera.bmc.notifications_default";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(default_notification_channel_id, "Default", NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // The sound Uri addresses a resource inside this app's package by numeric id.
        Uri ringUri = Uri.parse("android.resource://" + this.getPackageName() + "/2131820553");
        mChannel.setSound(ringUri, attributes);
        // No delay, then one 100 ms vibration.
        mChannel.setVibrationPattern(new long[]{0, 100});
        mNotificationManager.createNotificationChannel(mChannel);
    }

    public final void injectDependencies() {
        // Builds the Dagger component from a ServiceModule around this service and the
        // application's app component, then fills the @Inject fields. The cast requires the
        // application object to be a ValmeraApplication.
        DaggerServiceComponent.builder().serviceModule(new ServiceModule(this))
                .appComponent(((ValmeraApplication) getApplication()).getAppComponent())
                .build().inject(this);
    }

    @Override
    public void onDestroy() {
        // presenter is still null if the service is destroyed before any start with an intent.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int requestId) {

        // A sticky restart after the process was killed brings no intent and so nothing to do.
        if (intent == null) {
            stopSelf(requestId);
            return START_NOT_STICKY;
        }

        // Notification channels exist only from Android O, and on those versions the channel must
        // exist before notifications posted to it can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Must come before the task is built, because the task takes presenter.getDataManager()
        // and its callbacks forward to an attached presenter.
        injectDependencies();
        presenter.onAttach(this);

        Message msg = new Message();
        // The start id travels with the request bundle so that it reaches the task.
        msg.arg1 = requestId;
        msg.setData(intent.getBundleExtra("param_bundle"));

        NoticeSendTask task = new NoticeSendTask(presenter.getDataManager());
        task.setCallback(this);
        // The thread-pool executor lets several sends run at once instead of queuing on
        // AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);

        // Sticky: if the process is killed, the system may restart the service with a null intent,
        // which the check at the top handles.
        return START_STICKY;
    }
}
