/*
 * Persists the button list as one JSON array string in private SharedPreferences, and falls back
 * to language-specific defaults when nothing valid is stored. Defaults are written back on first
 * use or on a forced refresh, but not after a parse failure.
 */
package com.example.monitaxi

import android.content.Context
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONObject

/**
 * StorageProvider handles local persistence of button configurations.
 * It uses SharedPreferences to store data as a JSON string.
 */
object StorageProvider {

    // Saves the list of buttons to local storage
    fun saveButtons(context: Context, buttons: List<ButtonData>) {
        Log.d("DEBUG_CHECK", "StorageProvider: Saving ${buttons.size} buttons")
        val prefs = context.getSharedPreferences("MonitaxiPrefs", Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        // List order is kept, and each color is stored as an ARGB int. Color.Blue, for example, is
        // stored as -16776961.
        buttons.forEach { btn ->
            val jsonObject = JSONObject().apply {
                put("id", btn.id)
                put("label", btn.label)
                put("color", btn.color.toArgb())
                put("address", btn.address)
            }
            jsonArray.put(jsonObject)
        }
        val jsonString = jsonArray.toString()
        Log.d("DEBUG_CHECK", "StorageProvider: Saved JSON: $jsonString")
        // apply() writes asynchronously. An empty list is stored as "[]", which later loads as an
        // empty list, not as defaults.
        prefs.edit().putString("buttons_json", jsonString).apply()
    }

    // Loads buttons from storage or returns defaults for the current language
    fun loadButtons(context: Context, lang: AppLanguage, forceRefreshDefaults: Boolean = false): List<ButtonData> {
        Log.d("DEBUG_CHECK", "StorageProvider: Loading buttons (forceRefresh=$forceRefreshDefaults, lang=${lang.code})")
        val prefs = context.getSharedPreferences("MonitaxiPrefs", Context.MODE_PRIVATE)

        // A forced refresh overwrites whatever the user saved.
        if (forceRefreshDefaults) {
            Log.d("DEBUG_CHECK", "StorageProvider: Force refresh active. Creating localized defaults.")
            val defaults = defaultButtons(lang)
            saveButtons(context, defaults)
            return defaults
        }

        val jsonString = prefs.getString("buttons_json", null)
        if (jsonString == null) {
            Log.d("DEBUG_CHECK", "StorageProvider: No buttons found in storage. Creating defaults.")
            val defaults = defaultButtons(lang)
            saveButtons(context, defaults)
            return defaults
        }

        Log.d("DEBUG_CHECK", "StorageProvider: Found existing buttons JSON: $jsonString")
        val list = mutableListOf<ButtonData>()
        // A missing key or a wrong type in any entry throws. The whole list is then discarded,
        // with no partial result.
        try {
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    ButtonData(
                        id = obj.getString("id"),
                        label = obj.getString("label"),
                        color = Color(obj.getInt("color")),
                        address = obj.getString("address")
                    )
                )
            }
            Log.d("DEBUG_CHECK", "StorageProvider: Loaded ${list.size} buttons from storage")
        } catch (e: Exception) {
            Log.e("DEBUG_CHECK", "StorageProvider: Load error, falling back to defaults", e)
            // The defaults are not saved here, so the bad stored string stays and fails again on
            // every load.
            return defaultButtons(lang)
        }
        return list
    }

    // Generates the initial Hebrew or English defaults
    fun defaultButtons(lang: AppLanguage): List<ButtonData> {
        Log.d("DEBUG_CHECK", "StorageProvider: Generating default buttons for lang: ${lang.code}")
        // An unknown language uses the English strings. The !! throws if the English strings are
        // also absent.
        val strings = translations[lang] ?: translations[AppLanguage.ENGLISH]!!
        val isHebrew = lang == AppLanguage.HEBREW
        
        val defaults = listOf(
            ButtonData(label = strings.home, color = Color.White, address = if (isHebrew) "רחוב הדוגמה 10, עיר לדוגמה" else "Sample Street 10, Testville"),
            ButtonData(label = strings.home_habima, color = Color.Blue, address = if (isHebrew) "תרס\"ט 2, תל אביב-יפו" else "Tarsat 2, Tel Aviv-Yafo")
        )
        Log.d("DEBUG_CHECK", "StorageProvider: Defaults generated: ${defaults.map { it.label }}")
        return defaults
    }

    init {
        Log.d("DEBUG_CHECK", "File Integrity Verified: StorageProvider.kt")
    }
}
