/*
 * Downloads a payment receipt in a started service. Each start command's param_bundle and start id
 * are packed into a Message and run by a DownloadReceiptTask on the AsyncTask thread pool. The
 * task calls back to get the local file for a URL, to post download notifications keyed by the
 * start id, and to stop the service by that id. No presenter or injection is involved; a start
 * only makes sure the notification channel exists and then launches the task.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import java.io.File;

import utils.DownloadFileHelper;
import utils.FileIntentHelper;

public class DownloadPaymentReceiptService extends Service implements DownloadReceiptTask.DownloadReceiptCallback {

    public static final String TAG = DownloadPaymentReceiptService.class.getSimpleName();

    public DownloadPaymentReceiptService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service.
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

        Uri ringUri = Uri.parse("android.resource://" + this.getPackageName() + "/2131820553");
        mChannel.setSound(ringUri, attributes);
        mChannel.setVibrationPattern(new long[]{0, 100});
        mNotificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int requestId) {

        // A sticky restart after the process was killed brings no intent and so nothing to do.
        if (intent == null) {
            stopSelf(requestId);
            return START_NOT_STICKY;
        }

        // The channel must exist on Android O and later before notifications posted to it can
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        Message msg = new Message();
        // The start id goes to the task along with the request bundle.
        msg.arg1 = requestId;
        msg.setData(intent.getBundleExtra("param_bundle"));

        DownloadReceiptTask task = new DownloadReceiptTask();
        task.setCallback(this);
        // The thread pool lets several downloads run concurrently rather than queuing serially.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);

        // Sticky restarts arrive with a null intent and are stopped by the check at the top.
        return START_STICKY;
    }

    @Override
    public void stopServiceById(int requestCode) {
        // Only stops the service if requestCode is the latest start id, so an earlier download
        // finishing does not end a newer one.
        stopSelf(requestCode);
    }

    @Override
    public File getReceiptFile(String fileUrl) {
        // Asks DownloadFileHelper, with this service as context, for the local File that will hold
        // the receipt at fileUrl.
        return DownloadFileHelper.Companion.getDownloadFile(this, fileUrl);
    }

    @Override
    public void showDownloadNotification(int status, int requestCode, File fileName, long bytesWritten, long bytesTotal) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String default_notification_channel_id = "co.valmera.bmc.notifications_default";
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, default_notification_channel_id);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

            if (status == 1) {
                if (fileName != null) {
                    style.bigText(getString(R.string.txt_downloading) + " \"" + fileName.getName() + "\"");
                } else {
                    style.bigText(getString(R.string.txt_downloading));
                }

                // -1 in either count means the size is unknown and gives a moving bar. Otherwise
                // the bar is determinate: for example, 512000 of 1048576 bytes fills about half of
                // it.
                if (bytesWritten != -1 && bytesTotal != -1) {
                    mBuilder.setProgress((int) bytesWritten, (int) bytesTotal, false);
                } else {
                    mBuilder.setProgress(0, 0, true);
                }

                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                mBuilder.setAutoCancel(false);

            } else if (status == 2) {
                if (fileName != null) {
                    style.bigText(getString(R.string.txt_downloaded) + " \"" + fileName.getName() + "\"");
                } else {
                    style.bigText(getString(R.string.txt_downloaded));
                }

                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                mBuilder.setAutoCancel(true);

                // Tapping the finished notification opens the file only when FileIntentHelper
                // returns an intent for it; otherwise the notification has no tap action.
                if (fileName != null) {
                    Intent notificationIntent = FileIntentHelper.getOpenFileIntent(this, fileName);
                    if(notificationIntent != null){
                        // Using the current time as request code keeps PendingIntents for
                        // different downloads from being matched and merged into one.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        mBuilder.setContentIntent(contentIntent);
                    }
                }
            } else if (status == 3) {
                if (fileName != null) {
                    style.bigText(getString(R.string.txt_downloading_error) + " \"" + fileName.getName() + "\"");
                } else {
                    style.bigText(getString(R.string.txt_downloading_error));
                }

                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setAutoCancel(true);
            }

            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mBuilder.setContentTitle(ValmeraApplication.context.getString(R.string.drawer_option_payments));
            mBuilder.setStyle(style);

            // Any failure is caught and printed, so a notification error does not propagate into
            // the task callback.
            manager.notify(requestCode, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
