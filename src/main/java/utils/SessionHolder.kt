package utils

/** The auth token sent with every backend request. */
class SessionHolder {
    companion object {
        @Volatile
        var authToken: String? = null
    }
}
