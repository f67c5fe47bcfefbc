package utils

import android.util.Log

/** Names the user to the analytics and crash reports (outside services, so the log). */
object UserTracker {
    fun setUserId(userId: Int) {
        Log.i("UserTracker", "user $userId")
    }
}
