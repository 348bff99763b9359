/*
 * Launches MainActivity through AppTest and checks what its starts do. It covers saving the device
 * language and default buttons, and choosing between local and cloud settings by whether
 * app_initialized is set. It also covers filling the Home button's address once and logging
 * install, update and open events. State is set through prefs, the stubbed cloud and
 * DeviceGeocoder, and the activity's background work is awaited with waitFor.
 */
package com.example.monitaxi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

class StartupTest : AppTest() {
    @Test
    @Config(qualifiers = "+ru")
    fun theFirstStartSavesTheDeviceLanguageAndTheDefaultButtons() {
        launch()
        assertEquals("ru", prefs.getString("lang", null))
        // Loading with ENGLISH still returns the Russian buttons that the first start saved.
        assertEquals(listOf("Дом", "Габима"), StorageProvider.loadButtons(app, AppLanguage.ENGLISH).map { it.label })
        compose.onNodeWithText("Отправить").assertExists()
    }

    @Test
    fun aFreshInstallPushesTheLocalDefaultsToTheCloud() {
        val uid = signIn("+972500000011")
        // The stale cloud config is expected to be replaced, because app_initialized is not set
        // and the install counts as fresh.
        FirebaseCloudHelper.saveUserConfigToCloud(uid, listOf(ButtonData(label = "Old", color = Color.Red, address = "Old 1")), AppLanguage.RUSSIAN, false)
        launch()
        waitFor { cloudConfig(uid)?.first == activity.buttons }
        assertEquals(listOf("Home", "Habima"), cloudConfig(uid)!!.first.map { it.label })
        assertFalse(prefs.getBoolean("factory_reset_pending", true))
    }

    @Test
    fun anExistingInstallTakesButtonsLanguageAndVoiceFromTheCloud() {
        val uid = signIn("+972500000012")
        val cloudButtons = listOf(ButtonData(label = "Больница", color = Color.Red, address = "Herzl 1"))
        FirebaseCloudHelper.saveUserConfigToCloud(uid, cloudButtons, AppLanguage.RUSSIAN, false)
        // Setting app_initialized marks an existing install, so the cloud's buttons, language and
        // voice are expected to replace the local ones.
        prefs.edit().putBoolean("app_initialized", true).putString("lang", "en").commit()
        StorageProvider.saveButtons(app, StorageProvider.defaultButtons(AppLanguage.ENGLISH))
        launch()
        waitFor { activity.buttons == cloudButtons }
        assertEquals(AppLanguage.RUSSIAN, activity.initialAppLang)
        assertEquals("ru" to false, prefs.getString("lang", null) to prefs.getBoolean("voice_on", true))
        assertEquals(cloudButtons, StorageProvider.loadButtons(app, AppLanguage.ENGLISH))
        compose.onNodeWithText(translations[AppLanguage.RUSSIAN]!!.grantPermission).assertExists()
    }

    @Test
    fun theHomeAddressIsDetectedOnceIntoTheHomeButton() {
        grantLocation()
        DeviceGeocoder.here = place("Rothschild 1, Tel Aviv", 32.06, 34.77)
        launch(location(32.06, 34.77))
        waitFor { prefs.getBoolean("home_address_initialized", false) }
        assertEquals("Rothschild 1, Tel Aviv", activity.buttons.first { it.label == "Home" }.address)
        // Once home_address_initialized is set, a new fix elsewhere must leave the Home address
        // unchanged.
        DeviceGeocoder.here = place("Elsewhere 9", 31.0, 35.0)
        launch()
        compose.waitForIdle()
        assertEquals("Rothschild 1, Tel Aviv", activity.buttons.first { it.label == "Home" }.address)
    }

    @Test
    fun appOpenIsLoggedOncePerProcessAndTheInstallOncePerVersion() {
        // The flag is static and survives between tests in one process, so it is cleared through
        // reflection to let this test see a first open.
        MainActivity::class.java.getDeclaredField("hasLoggedAppOpenThisSession").apply { isAccessible = true }.setBoolean(null, false)
        val uid = signIn("+972500000013")
        grantLocation()
        DeviceGeocoder.here = place("Allenby 3, Tel Aviv", 32.07, 34.77)
        launch(location(32.07, 34.77))
        waitFor { prefs.getInt("last_logged_version", -1) == 8 && track(uid).any { it.destination == "APP_OPEN" } }
        launch()
        // Lowering the stored version from 8 to 7 makes the next launch count as an update. The
        // launch just before it must not log a second APP_OPEN.
        prefs.edit().putInt("last_logged_version", 7).commit()
        launch()
        waitFor { track(uid).any { it.destination == "APP_UPDATED: v8" } }
        val events = track(uid).mapNotNull { it.destination }.filter { it.startsWith("APP_") }
        // Sorting gives APP_INSTALLED, APP_OPEN, APP_UPDATED, so arrival order doesn't matter and
        // any duplicate would fail the check.
        assertEquals(listOf("APP_INSTALLED: v8", "APP_OPEN", "APP_UPDATED: v8"), events.sorted())
    }
}
