package helpers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R

/** The update drawer: offers the new version and hands the choice to the listener. */
class DrawerHelper(
    private val versionCode: Int,
    private val listener: DrawerActionListener,
    private val cancelable: Boolean
) {
    private var dialog: AlertDialog? = null

    fun show(tag: String, activity: Activity) {
        dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_available, versionCode))
            .setCancelable(cancelable)
            .setPositiveButton(R.string.update) { _, _ -> listener.onUpdateRequested() }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
