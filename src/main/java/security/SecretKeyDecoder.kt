package security

import android.util.Base64

/** Pushes carry their key Base64-encoded. */
class SecretKeyDecoder {
    companion object {
        fun decode(encoded: String): String = try {
            String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }
}
