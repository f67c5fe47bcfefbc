/*
 * A two-way answer to a sign-out prompt: onConfirm or onCancel.
 */
package callbacks

interface SignOutListener {
    fun onConfirm()
    fun onCancel()
}
