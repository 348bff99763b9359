/*
 * Drives MainActivity's Compose screens as a user would. It covers the permission button, phone
 * sign-in through the stubbed auth, and ordering a taxi with voice and analytics. It also covers
 * the Yango store card and the settings for voice, language, destinations, factory reset and the
 * contact form. readyUser prepares a signed-in user with location granted and Yango installed.
 * Each test then launches and checks the effects in prefs, StorageProvider, the stubbed cloud,
 * toasts and started intents.
 */
package com.example.monitaxi

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class UserScreensTest : AppTest() {
    /**
     * nextStartedActivity removes the intent it returns, so each read of started takes the next
     * intent and a second read gives null. peekNextStartedActivity looks without consuming.
     */
    private val started get() = shadowOf(app as Application).nextStartedActivity

    private fun readyUser(phone: String): String = signIn(phone).also {
        grantLocation()
        installYango()
    }

    private fun openSettings() = compose.onNodeWithContentDescription(english.settings).performClick()

    @Test
    fun threeRapidTapsAskForThePermissionAndFewerShowThePromptAfterTwoSeconds() {
        signIn("+972500000020")
        launch()
        val button = compose.onNodeWithText(english.grantPermission)
        button.performClick()
        compose.mainClock.advanceTimeBy(1500)
        assertNull(ShadowToast.getTextOfLatestToast())
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(english.locationPermissionRequired, ShadowToast.getTextOfLatestToast())
        repeat(3) { button.performClick() }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    /**
     * The auth stub reports the code as sent at once and ignores the SMS code, so 123456 always
     * signs in. The settings icon appearing marks the end of sign-in.
     */
    private fun signInThroughUi(phone: String) {
        compose.onNodeWithText(english.phoneNumber).performTextInput(phone)
        compose.onNodeWithText(english.send).performClick()
        compose.onNodeWithText("SMS code").performTextInput("123456")
        compose.onNodeWithText("OK").performClick()
        waitFor { compose.onAllNodesWithContentDescription(english.settings).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun signInOnAnExistingInstallAppliesTheCloudConfig() {
        grantLocation()
        prefs.edit().putBoolean("app_initialized", true).commit()
        val cloudButtons = listOf(ButtonData(label = "Hospital", color = Color.Red, address = "Herzl 1"))
        // The stub's uid is "uid" followed by the phone's digits, so +972500000021 becomes
        // uid972500000021, which matches the config saved here.
        FirebaseCloudHelper.saveUserConfigToCloud("uid972500000021", cloudButtons, AppLanguage.ENGLISH, false)
        launch()
        signInThroughUi("+972500000021")
        compose.onNodeWithText("Hospital").assertExists()
        assertEquals(cloudButtons, StorageProvider.loadButtons(app, AppLanguage.ENGLISH))
        // voice_on reads false because the cloud config was saved with its voice flag off.
        assertFalse(prefs.getBoolean("voice_on", true))
        assertEquals("+972500000021", cloudUsers()["uid972500000021"])
    }

    @Test
    fun signInOnAFreshInstallOverwritesTheCloudConfig() {
        grantLocation()
        FirebaseCloudHelper.saveUserConfigToCloud("uid972500000022", listOf(ButtonData(label = "Old", color = Color.Red, address = "Old 1")), AppLanguage.RUSSIAN, false)
        launch()
        signInThroughUi("+972500000022")
        // Without app_initialized the install is fresh, so the old Russian config is expected to
        // be overwritten with the English defaults and voice on.
        assertEquals(Triple(listOf("Home", "Habima"), AppLanguage.ENGLISH, true), cloudConfig("uid972500000022")!!.let { Triple(it.first.map(ButtonData::label), it.second, it.third) })
    }

    @Test
    fun signInWithoutACloudConfigSeedsIt() {
        grantLocation()
        prefs.edit().putBoolean("app_initialized", true).commit()
        StorageProvider.saveButtons(app, listOf(ButtonData(label = "Clinic", color = Color.Red, address = "Herzl 1")))
        launch()
        signInThroughUi("+972500000023")
        // With no cloud config for this uid, the local Clinic button is expected to be uploaded.
        assertEquals(listOf("Clinic"), cloudConfig("uid972500000023")!!.first.map { it.label })
    }

    @Test
    fun aFailedAutomaticSignInClearsTheLoadingAndShowsTheError() {
        // The sign-in service is missing here: this one refuses the auto-retrieved credential.
        val auth = mock(FirebaseAuth::class.java)
        // Mockito returns an already failed task for any credential, so the callbacks take their
        // failure path.
        `when`(auth.signInWithCredential(anyOf(PhoneAuthCredential::class.java))).thenReturn(Tasks.forException(FirebaseException("Sign-in refused")))
        val isLoading = mutableStateOf(true)
        val loggedIn = mutableListOf<String>()
        PhoneVerificationCallbacks(auth, { loggedIn += it }, "+972500000024", app, isLoading, mutableStateOf(null))
            .onVerificationCompleted(PhoneAuthProvider.getCredential("+972500000024", "123456"))
        // Idling the main looper lets the task's listeners run before the state and the toast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false to emptyList<String>(), isLoading.value to loggedIn)
        assertEquals("Sign-in refused", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOrderSpeaksRecordsTheEventAndOpensYangosRoute() {
        readyUser("+972500000024")
        DeviceGeocoder.places["Sample Street 10, Testville"] = place("Sample Street 10", 32.1, 34.8)
        launch()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reporting SUCCESS through the shadow's listener readies text-to-speech before the order,
        // so that the spoken prompt can be checked.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("Home").performClick()
        // Peeking leaves the intent queued for started below.
        waitFor { shadowOf(app as Application).peekNextStartedActivity() != null }
        assertEquals("Taxi to Home. ${english.clickBottomOrangeButton}", shadowOf(tts).lastSpokenText)
        assertEquals("taxi_click" to "Home", Firebase.analytics.loggedEvents.last().let { it.first to it.second!!.getString("dest") })
        assertTrue(started.data.toString().contains("end-lat=32.1&end-lon=34.8"))
        // Drains every started service, because the order trigger need not be the first one.
        val services = generateSequence { shadowOf(app as Application).nextStartedService }.toList()
        assertTrue(services.any { it.action == MonitaxiLocationService.ACTION_ORDER_TRIGGERED })
    }

    @Test
    fun offlineAnOrderShowsTheNetworkErrorAndOpensNothing() {
        readyUser("+972500000025")
        // The default network is reported inactive, and the order is expected to stop at the
        // networkError toast.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        launch()
        compose.onNodeWithText("Home").performClick()
        compose.waitForIdle()
        assertEquals(english.networkError, ShadowToast.getTextOfLatestToast())
        assertNull(started)
    }

    @Test
    fun withoutYangoTheButtonsAreDisabledAndTheCardOpensTheStorePage() {
        signIn("+972500000026")
        grantLocation()
        val scenario = launch()
        compose.onNodeWithText("Home").assertIsNotEnabled()
        compose.onNodeWithText(english.clickHereForYango).performClick()
        assertEquals("market://details?id=com.yandex.yango", started.data.toString())
        installYango()
        // Passing through STARTED to RESUMED runs the resume path again, after which the buttons
        // are expected to be enabled.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Home").assertIsEnabled()
    }

    @Test
    fun theVoiceSwitchAndTheLanguageAreSavedAndReachTheCloud() {
        val uid = readyUser("+972500000027")
        launch()
        openSettings()
        // onNode needs exactly one match, so this relies on the voice switch being the only
        // toggleable node in settings.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("русский").performClick()
        // The Russian voiceGuide text shows that the screen switched language at once.
        compose.onNodeWithText(translations[AppLanguage.RUSSIAN]!!.voiceGuide).assertExists()
        assertEquals("ru" to false, prefs.getString("lang", null) to prefs.getBoolean("voice_on", true))
        assertEquals(AppLanguage.RUSSIAN to false, cloudConfig(uid)!!.let { it.second to it.third })
    }

    @Test
    fun destinationsAreAddedEditedAndDeletedLocallyAndInTheCloud() {
        val uid = readyUser("+972500000028")
        launch()
        openSettings()
        compose.onNodeWithContentDescription(english.add).performClick()
        compose.onNodeWithText(english.label).performTextInput("Clinic")
        compose.onNodeWithText(english.address).performTextInput("Herzl 1")
        compose.onNodeWithText(english.save).performClick()
        val added = StorageProvider.loadButtons(app, AppLanguage.ENGLISH).last()
        assertEquals("Clinic" to "Herzl 1", added.label to added.address)
        // Clinic is added last and may be off screen, so the list is scrolled to it before its
        // Edit button is tapped.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Clinic"))
        compose.onAllNodesWithContentDescription("Edit").onLast().performClick()
        // Adding hasSetTextAction picks the label field and not another node showing Clinic.
        // performTextReplacement swaps the whole text.
        compose.onNode(hasSetTextAction() and hasText("Clinic")).performTextReplacement("Clinic 2")
        compose.onNodeWithText(english.save).performClick()
        assertEquals(listOf("Home", "Habima", "Clinic 2"), cloudConfig(uid)!!.first.map { it.label })
        // The edited button keeps the id it got when it was added.
        assertEquals(added.id, StorageProvider.loadButtons(app, AppLanguage.ENGLISH).last().id)
        // The last Delete belongs to Clinic 2, and its removal is expected both locally and in the
        // cloud.
        compose.onAllNodesWithContentDescription("Delete").onLast().performClick()
        assertEquals(listOf("Home", "Habima"), cloudConfig(uid)!!.first.map { it.label })
        assertEquals(listOf("Home", "Habima"), StorageProvider.loadButtons(app, AppLanguage.ENGLISH).map { it.label })
    }

    @Test
    fun aFactoryResetAfterItsConfirmationRestoresTheDefaultButtons() {
        readyUser("+972500000029")
        prefs.edit().putBoolean("app_initialized", true).commit()
        StorageProvider.saveButtons(app, listOf(ButtonData(label = "Clinic", color = Color.Red, address = "Herzl 1")))
        launch()
        openSettings()
        compose.onNodeWithContentDescription(english.factoryReset).performClick()
        compose.onNodeWithText(english.confirmResetMessage).assertExists()
        // This text node is the dialog's confirm button; the settings entry above was matched by
        // content description.
        compose.onNodeWithText(english.factoryReset).performClick()
        assertEquals(listOf("Home", "Habima"), StorageProvider.loadButtons(app, AppLanguage.ENGLISH).map { it.label })
    }

    @Test
    fun theContactFormRefusesBadInputAndStoresAGoodMessage() {
        readyUser("+972500000030")
        launch()
        openSettings()
        compose.onNodeWithText(english.contactUs).performClick()
        val send = compose.onNodeWithText(english.send)
        send.performClick()
        // An empty form is refused first, with fillAllFields.
        assertEquals(english.fillAllFields, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(english.name).performTextInput("Dana")
        compose.onNodeWithText(english.phoneNumber).performTextInput("12")
        compose.onNodeWithText(english.emailAddress).performTextInput("dana@")
        compose.onNodeWithText(english.message).performTextInput("Hello")
        send.performClick()
        // The email is checked before the phone: with both dana@ and 12 wrong, the email error is
        // the one expected.
        assertEquals(english.emailNotValid, ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("dana@").performTextInput("example.com")
        send.performClick()
        assertEquals(english.phoneNotValid, ShadowToast.getTextOfLatestToast())
        // Adding 3456789 to 12 gives the nine-digit 123456789, which passes and stores the
        // message.
        compose.onNodeWithText("12").performTextInput("3456789")
        send.performClick()
        assertEquals(english.messageSentSuccessfully, ShadowToast.getTextOfLatestToast())
        assertTrue(contactMessages().any { it.get("email") == "dana@example.com" && it.get("phone") == "123456789" })
    }
}
