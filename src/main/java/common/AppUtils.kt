package common

import android.view.View

object AppUtils {
    /**
     * Only a case-insensitive "true" gives true; null gives false.
     */
    fun isTrue(value: String?): Boolean = value.toBoolean()

    fun isNotEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    /** For a compareVersions result: the first version is the newer one. */
    fun isNewer(comparison: Int): Boolean = comparison > 0

    /**
     * GONE, not INVISIBLE, so a hidden view takes no space.
     */
    fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
