// Stand-in for androidx.core's ContextCompat under a short name: hands on to ContextCompat.
package l3;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class b_2 {
    public static int c(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
