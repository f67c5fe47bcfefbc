/*
 * Checks that the Expose-only Gson writes just jws and fcmId, leaving out the default package name
 * and the error. A plain Gson still reads the error object back.
 */
package co.valmera.app.data.model.safetynet

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SafetynetDataTest {
    private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    @Test
    fun writesOnlyTheExposedFieldsAndReadsTheError() {
        val data = SafetynetData("jws-token", "fcm-1", SafetynetError())
        assertEquals("com.example.learnapp", data.packageName)
        assertEquals("""{"jws":"jws-token","fcmId":"fcm-1"}""", gson.toJson(data))

        val read = com.google.gson.Gson().fromJson("""{"jws":"j","error":{}}""", SafetynetData::class.java)
        assertNotNull(read.error)
    }
}
