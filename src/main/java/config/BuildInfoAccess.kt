package config

import android.app.Application
import android.content.pm.ApplicationInfo

/**
 * Tests the bit as (flags and FLAG_DEBUGGABLE) != 0, because infix and binds tighter than !=.
 */
object BuildInfoAccess {
    /** The build information screen is for debuggable builds only. */
    fun isAllowed(application: Application): Boolean =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
