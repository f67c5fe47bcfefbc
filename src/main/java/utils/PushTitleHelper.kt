package utils

import android.content.Context
import co.valmera.app.R

object PushTitleHelper {
    /** A push without a title is titled by its type: "fee_reminder" becomes "Valmera: Fee reminder". */
    @JvmStatic
    fun getTitleForType(context: Context, type: String?): String {
        val name = context.getString(R.string.app_name)
        if (type.isNullOrEmpty()) return name
        return name + ": " + type.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
    }
}
