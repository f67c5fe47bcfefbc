// Stand-in for the PRDownloader download library, which no registry serves: download(url, dir,
// fileName) makes a builder, its build() the request; the request's listener setters take the
// start, pause, cancel and progress callbacks and start(listener) starts it. The download runs over
// HTTP on its own thread and calls back from there; cancelAll() cancels every running download.
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PRDownloader {

    public interface Listener {
        void run();
    }

    public interface ProgressListener {
        void onProgress(Progress progress);
    }

    private static final Set<DownloadRequest> running = new CopyOnWriteArraySet<>();

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Cancels every running download. */
    public static void cancelAll() {
        for (DownloadRequest request : running) request.cancelled = true;
    }

    /** Housekeeping after a download: forgets the downloads that have ended. */
    public static void cleanUp(int days) {
        // Ignores days and only forgets ended requests, unlike PRDownloader, whose cleanUp deletes
        // the partial files of downloads left unresumed for that many days.
        running.removeIf(request -> request.ended);
    }

    public static class DownloadRequestBuilder {
        private final String url, dirPath, fileName;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, new File(dirPath, fileName));
        }
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;
        private Listener onStart, onPause, onCancel;
        private ProgressListener onProgress;
        volatile boolean cancelled, ended;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest setOnStartOrResumeListener(Listener listener) {
            onStart = listener;
            return this;
        }

        public DownloadRequest setOnPauseListener(Listener listener) {
            onPause = listener;
            return this;
        }

        public DownloadRequest setOnCancelListener(Listener listener) {
            onCancel = listener;
            return this;
        }

        public DownloadRequest setOnProgressListener(ProgressListener listener) {
            onProgress = listener;
            return this;
        }

        /**
         * Returns nothing and runs every callback on its own new thread, unlike PRDownloader,
         * whose start returns a download id and calls back on the main thread.
         */
        public void start(OnDownloadListener listener) {
            running.add(this);
            new Thread(() -> run(listener), "download " + file.getName()).start();
        }

        private void run(OnDownloadListener listener) {
            if (onStart != null) onStart.run();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code);
                long total = connection.getContentLengthLong();
                long soFar = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) break;
                        out.write(buffer, 0, read);
                        soFar += read;
                        if (onProgress != null) onProgress.onProgress(new Progress(soFar, total));
                    }
                }
                ended = true;
                if (cancelled) {
                    file.delete();
                    if (onCancel != null) onCancel.run();
                } else {
                    listener.onDownloadComplete();
                }
            } catch (IOException e) {
                ended = true;
                listener.onError(new Error(e));
            }
        }
    }
}
