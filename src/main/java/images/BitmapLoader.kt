package images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

object BitmapLoader {
    @JvmStatic
    fun getInstance(): BitmapLoader = this

    /** The picture at the URL, or null when it cannot be had or decoded. */
    fun loadBitmap(url: String?): Bitmap? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } else null
    } catch (e: Exception) {
        null
    }
}
