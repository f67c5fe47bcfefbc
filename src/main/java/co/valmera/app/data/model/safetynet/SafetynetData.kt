/*
 * Gson payload pairing a JWS string with an FCM id; only those two fields carry @Expose, while
 * error and packageName have defaults.
 */
package co.valmera.app.data.model.safetynet

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SafetynetData(
    @Expose @SerializedName("jws") val jws: String?,
    @Expose @SerializedName("fcmId") val fcmId: String?,
    @SerializedName("error") val error: SafetynetError? = null,
    @SerializedName("packageName") val packageName: String? = "com.example.learnapp"
)
