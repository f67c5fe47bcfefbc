package utils

object Constants {
    enum class UserType(val value: Int) { TUTOR(1), STUDENT(2), PARENT(3), GUEST(4) }

    enum class FlagState(val value: Int) { YES(1), NO(0), INVALID(-1) }
}
