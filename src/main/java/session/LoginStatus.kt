package session

class LoginStatus {
    companion object {
        const val LOGGED_IN = 1

        fun getLoggedOutStatus(): Int = 0
    }
}
