package com.facebook.login

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class l_2Test {
    @Test
    fun oneSharedInstanceKeepsTheUriUntilTheCrashShieldTrips() {
        val pool = Executors.newFixedThreadPool(4)
        val instances = pool.invokeAll(List(8) { Callable { l_2.I() } }).map { it.get() }
        pool.shutdown()
        val manager = l_2.I()
        instances.forEach { assertSame(manager, it) }

        val first = Uri.parse("https://example.test/a")
        manager.J(first)
        assertEquals(first, manager.n)

        bm.a_2.b(IllegalStateException("boom"), manager)
        manager.J(Uri.parse("https://example.test/b"))
        assertEquals(first, manager.n)

        bm.a_2.b(IllegalStateException("boom"), l_2::class.java)
        assertNull(l_2.I())
    }
}
