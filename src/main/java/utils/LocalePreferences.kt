package utils

import android.content.Context

/** Saves the chosen locale where DataManager reads it (getLanguageCode, getCountryCode). */
class LocalePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE)

    fun saveLanguage(languageCode: String) = prefs.edit().putString("language_code", languageCode).apply()

    fun saveCountry(countryCode: String) = prefs.edit().putString("country_code", countryCode).apply()
}
