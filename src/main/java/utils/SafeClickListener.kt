package utils

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a second click within a second of the last one it took. */
abstract class SafeClickListener : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onSafeClick(v: View?)

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < 1000) return
        lastClick = now
        onSafeClick(v)
    }
}
