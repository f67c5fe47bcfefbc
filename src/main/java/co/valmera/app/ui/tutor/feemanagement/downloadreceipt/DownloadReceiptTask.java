/*
 * The callback owns both the target file and the notifications; this task only streams bytes and
 * reports progress. Every outcome, success or failure, is followed by a stop for the start id.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt;

import android.os.AsyncTask;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the receipt named under "param_url" in the message's bundle into the service's receipt
 * file, reporting progress (1), done (2) or error (3), then stops the service by the start id.
 */
public class DownloadReceiptTask extends AsyncTask<Message, Void, Void> {

    public interface DownloadReceiptCallback {
        void stopServiceById(int requestCode);

        File getReceiptFile(String fileUrl);

        void showDownloadNotification(int status, int requestCode, File fileName, long bytesWritten, long bytesTotal);
    }

    private DownloadReceiptCallback callback;

    public void setCallback(DownloadReceiptCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Message... messages) {
        Message msg = messages[0];
        int requestCode = msg.arg1;
        // url stays null when there is no bundle or no param_url, and new URL(null) then throws
        // into the status-3 path.
        String url = msg.getData() == null ? null : msg.getData().getString("param_url");
        File file = null;
        try {
            file = callback.getReceiptFile(url);
            callback.showDownloadNotification(1, requestCode, file, -1, -1);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is thrown as an IOException and reported as status 3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            long written = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    // Percent is only worked out for a known length: with total 200000, after 8192
                    // bytes it is 819200 / 200000 = 4. Progress is reported only when the percent
                    // changes, so at most 101 times for a known length. With an unknown length,
                    // percent stays -1, which equals lastPercent, so only the starting
                    // notification is shown.
                    int percent = total > 0 ? (int) (written * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.showDownloadNotification(1, requestCode, file, written, total > 0 ? total : -1);
                    }
                }
            }
            // total is passed as reported here, which is -1 when the server gave no length.
            callback.showDownloadNotification(2, requestCode, file, written, total);
        } catch (Exception e) {
            e.printStackTrace();
            callback.showDownloadNotification(3, requestCode, file, -1, -1);
        }
        callback.stopServiceById(requestCode);
        return null;
    }
}
