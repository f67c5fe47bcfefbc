package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import callbacks.SignOutListener

/** Asks to confirm signing out; the listener decides what each button does. */
class SignOutDialogFragment : DialogFragment() {

    private var listener: SignOutListener? = null

    fun setListener(listener: SignOutListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_LEFT)) { _, _ -> listener?.onCancel() }
            .setPositiveButton(args.getString(ARG_RIGHT)) { _, _ -> listener?.onConfirm() }
            .create()
    }

    companion object {
        const val TAG = "SignOutDialogFragment"
        private const val ARG_LEFT = "left"
        private const val ARG_RIGHT = "right"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"

        fun newInstance(left: String, right: String, message: String, title: String?) =
            SignOutDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEFT, left)
                    putString(ARG_RIGHT, right)
                    putString(ARG_MESSAGE, message)
                    putString(ARG_TITLE, title)
                }
            }
    }
}
