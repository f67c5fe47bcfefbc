/*
 * Retrofit definitions: each path is resolved against DataManager's baseUrl, and each method
 * returns a Call that does nothing until execute or enqueue is called.
 */
package data

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** The backend's calls (stubs/backend serves them on this machine). */
interface ApiService {
    @GET("api/org/settings")
    fun getOrgSettings(): Call<OrgSettingsResponse>

    @GET("api/bottom-tabs")
    fun getBottomTabs(): Call<JsonObject>

    @GET("api/organization")
    fun getOrganizationDetails(): Call<OrganizationDetails>

    @POST("api/logout")
    fun logout(): Call<JsonObject>

    /**
     * The Gson converter sends the map as a JSON object.
     */
    @POST("api/fcm-token")
    fun registerFcmToken(@Body body: Map<String, String>): Call<JsonObject>

    @POST("api/notices")
    fun sendNotice(@Body body: JsonObject): Call<JsonObject>

    /**
     * Multipart form: the file goes as a single part that the caller builds.
     */
    @Multipart
    @POST("api/files")
    fun uploadFile(@Part file: MultipartBody.Part): Call<JsonObject>
}
