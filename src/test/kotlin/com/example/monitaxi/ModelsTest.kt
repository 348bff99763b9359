/*
 * Checks the model helpers without the UI: AppLanguage picks a language from the JVM's default
 * locale and maps codes, StorageProvider builds default buttons for each language, and saved
 * buttons survive a save and load through the app context.
 */
package com.example.monitaxi

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun languageIsDetectedFromTheDeviceAndUnknownCodesGiveNull() {
        // Both Hebrew codes are tried because Java versions differ in which one Locale reports,
        // and French has no AppLanguage entry, so it is expected to fall back to English.
        val detected = listOf("iw", "he", "ru", "fr").map {
            Locale.setDefault(Locale.forLanguageTag(it))
            AppLanguage.detectSystemLanguage()
        }
        assertEquals(listOf(AppLanguage.HEBREW, AppLanguage.HEBREW, AppLanguage.RUSSIAN, AppLanguage.ENGLISH), detected)
        assertEquals(AppLanguage.RUSSIAN, AppLanguage.fromCode("ru"))
        assertNull(AppLanguage.fromCode("xx"))
    }

    @Test
    fun defaultButtonsFollowTheLanguageWithHebrewAddressesForHebrew() {
        val hebrew = StorageProvider.defaultButtons(AppLanguage.HEBREW)
        assertEquals(listOf("בית", "הבימה"), hebrew.map { it.label })
        assertEquals("תרס\"ט 2, תל אביב-יפו", hebrew[1].address)
        val russian = StorageProvider.defaultButtons(AppLanguage.RUSSIAN)
        assertEquals(listOf("Дом", "Габима"), russian.map { it.label })
        assertEquals("Tarsat 2, Tel Aviv-Yafo", russian[1].address)
    }

    @Test
    fun savedButtonsLoadBackWithIdLabelColourAndAddress() {
        val buttons = listOf(ButtonData(label = "Clinic", color = Color(0xFF2E7D32), address = "Herzl 1"), ButtonData(label = "Mall", color = Color.Red, address = "Ibn Gabirol 5"))
        StorageProvider.saveButtons(app, buttons)
        assertEquals(buttons, StorageProvider.loadButtons(app, AppLanguage.ENGLISH))
        // With forceRefreshDefaults set, the test expects the English defaults even though Clinic
        // and Mall were saved just before.
        assertEquals(listOf("Home", "Habima"), StorageProvider.loadButtons(app, AppLanguage.ENGLISH, forceRefreshDefaults = true).map { it.label })
    }
}
