package utils

import android.content.pm.PackageManager

sealed class PermissionUseCase {

    class Request(val code: Int, val permissions: Array<String>) : PermissionUseCase() {
        var grantResults: IntArray = IntArray(0)

        fun isGranted(): Boolean =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
