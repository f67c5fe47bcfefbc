package utils

object AppConstants {
    enum class YesNo(val value: Int) { YES(1), NO(0) }

    enum class PushType(val value: String) { NEW_PUSH("NEW_PUSH") }
}
