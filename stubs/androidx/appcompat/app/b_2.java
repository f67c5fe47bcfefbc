// Stand-in for the app's shrunk copy of AppCompat's AlertDialog under a short name: hands on to
// androidx.appcompat.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;

public class b_2 {
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        /** setCancelable */
        public a_2 b(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        /** setMessage */
        public a_2 f(int messageId) {
            setMessage(messageId);
            return this;
        }
    }
}
