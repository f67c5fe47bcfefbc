package utils

import android.util.Log

object ExceptionLogger {
    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("ExceptionLogger", e.message, e)
    }
}
