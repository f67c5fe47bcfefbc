/*
 * Checks that getInstance returns one shared DeviceLoginManager even under concurrent calls, and
 * how CrashShieldHandler changes it. Once the shield is tripped for the instance, a new redirect
 * uri is expected to be ignored; once it is tripped for the class, getInstance is expected to
 * return null.
 */
package com.facebook.login

import android.net.Uri
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DeviceLoginManagerTest {
    @Test
    fun oneSharedInstanceKeepsTheUriUntilTheCrashShieldTrips() {
        val pool = Executors.newFixedThreadPool(4)
        // Eight calls on four threads, so the calls can race to create the instance.
        val instances = pool.invokeAll(List(8) { Callable { DeviceLoginManager.getInstance() } }).map { it.get() }
        pool.shutdown()
        val manager = DeviceLoginManager.getInstance()
        instances.forEach { assertSame(manager, it) }

        val first = Uri.parse("https://example.test/a")
        manager.setDeviceRedirectUri(first)
        assertEquals(first, manager.deviceRedirectUri)

        CrashShieldHandler.handleThrowable(IllegalStateException("boom"), manager)
        manager.setDeviceRedirectUri(Uri.parse("https://example.test/b"))
        assertEquals(first, manager.deviceRedirectUri)

        CrashShieldHandler.handleThrowable(IllegalStateException("boom"), DeviceLoginManager::class.java)
        assertNull(DeviceLoginManager.getInstance())
    }
}
