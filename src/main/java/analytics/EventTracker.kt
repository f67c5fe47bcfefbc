package analytics

import android.content.Context
import android.util.Log

/** Analytics events; the analytics service is outside, so they go to the log. */
object EventTracker {
    fun trackEvent(name: String, properties: HashMap<String, Any>, context: Context) {
        // Logs one info line per event, the name followed by the properties map's text form.
        Log.i("EventTracker", "$name $properties")
    }
}
