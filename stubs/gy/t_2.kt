// Stand-in for the Kotlin standard library's string comparisons under short names (the compiled
// default-argument form: bit 2 of the mask means ignoreCase was left out, so it is false).
package gy

object t_2 {
    fun I(a: String?, b: String?, ignoreCase: Boolean, mask: Int, marker: Any?): Boolean =
        a.equals(b, if (mask and 2 != 0) false else ignoreCase)

    fun v(a: String?, b: String?, ignoreCase: Boolean, mask: Int, marker: Any?): Boolean =
        I(a, b, ignoreCase, mask, marker)
}
