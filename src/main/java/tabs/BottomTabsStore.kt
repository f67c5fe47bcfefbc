package tabs

import com.google.gson.JsonObject

/** The home screen's bottom tabs, held in memory. */
object BottomTabsStore {
    var bottomTabs: JsonObject? = null
        private set

    fun reset() {
        bottomTabs = null
    }

    fun setBottomTabs(tabs: JsonObject?) {
        bottomTabs = tabs
    }
}
