// Stand-in for the download library (PRDownloader) under short names, which no registry serves:
// g_2.c(url, dir, fileName) makes a builder, its a() the request; the request's I/G/F/H set the
// start, pause, cancel and progress listeners and N(listener) starts it. The download runs over
// HTTP on its own thread and calls back from there; g_2.a() cancels every running download.
package vk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class g_2 {

    public interface Listener {
        void a();
    }

    public interface ProgressListener {
        void a(j_2 progress);
    }

    private static final Set<Request> running = new CopyOnWriteArraySet<>();

    public static Builder c(String url, String dirPath, String fileName) {
        return new Builder(url, dirPath, fileName);
    }

    /** Cancels every running download. */
    public static void a() {
        for (Request request : running) request.cancelled = true;
    }

    /** Housekeeping after a download: forgets the downloads that have ended. */
    public static void b(int days) {
        running.removeIf(request -> request.ended);
    }

    public static class Builder {
        private final String url, dirPath, fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Request a() {
            return new Request(url, new File(dirPath, fileName));
        }
    }

    public static class Request {
        private final String url;
        private final File file;
        private Listener onStart, onPause, onCancel;
        private ProgressListener onProgress;
        volatile boolean cancelled, ended;

        Request(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public Request I(Listener listener) {
            onStart = listener;
            return this;
        }

        public Request G(Listener listener) {
            onPause = listener;
            return this;
        }

        public Request F(Listener listener) {
            onCancel = listener;
            return this;
        }

        public Request H(ProgressListener listener) {
            onProgress = listener;
            return this;
        }

        public void N(c_2 listener) {
            running.add(this);
            new Thread(() -> run(listener), "download " + file.getName()).start();
        }

        private void run(c_2 listener) {
            if (onStart != null) onStart.a();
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
                        if (onProgress != null) onProgress.a(new j_2(soFar, total));
                    }
                }
                ended = true;
                if (cancelled) {
                    file.delete();
                    if (onCancel != null) onCancel.a();
                } else {
                    listener.b();
                }
            } catch (IOException e) {
                ended = true;
                listener.a(new a_2(e));
            }
        }
    }
}
