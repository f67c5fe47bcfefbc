// Stand-in for androidx.core's NotificationCompat under a short name: hands on to
// androidx.core.app.NotificationCompat.
package k3;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class m_2 {
    public static class e_2 extends NotificationCompat.Builder {
        public e_2(Context context, String channelId) {
            super(context, channelId);
        }

        public e_2 y(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public e_2 w(int max, int progress, boolean indeterminate) {
            setProgress(max, progress, indeterminate);
            return this;
        }

        public e_2 f(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        public e_2 h(int color) {
            setColor(color);
            return this;
        }

        public e_2 v(int priority) {
            setPriority(priority);
            return this;
        }

        public e_2 E(int visibility) {
            setVisibility(visibility);
            return this;
        }

        public e_2 k(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public e_2 i(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        public e_2 A(NotificationCompat.Style style) {
            setStyle(style);
            return this;
        }

        public Notification b() {
            return build();
        }
    }

    public static class c_2 extends NotificationCompat.BigTextStyle {
        public c_2 h(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}
