package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R

/** A dialog with an icon, a heading, a message and one or two buttons that tell the listener. */
class NotificationDialog(
    context: Context,
    private val type: Int,
    private val iconRes: Int,
    private val heading: String,
    private val message: String,
    private val positiveText: String,
    private val listener: Listener,
    private val showNegative: Boolean,
    private val negativeText: String,
    private val cancelable: Boolean
) : Dialog(context) {

    interface Listener {
        fun onPositiveClick(type: Int)
        fun onNegativeClick(type: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_notification)
        setCancelable(cancelable)
        findViewById<ImageView>(R.id.iv_icon).setImageResource(iconRes)
        findViewById<TextView>(R.id.tv_heading).text = heading
        findViewById<TextView>(R.id.tv_message).text = message
        findViewById<Button>(R.id.btn_positive).apply {
            text = positiveText
            setOnClickListener {
                dismiss()
                listener.onPositiveClick(type)
            }
        }
        findViewById<Button>(R.id.btn_negative).apply {
            text = negativeText
            visibility = if (showNegative) View.VISIBLE else View.GONE
            setOnClickListener {
                dismiss()
                listener.onNegativeClick(type)
            }
        }
    }
}
