/*
 * Drives the app's admin features under Robolectric. The tests cover whether the admin icon
 * appears, a managed user's logs filtered by date range, that user's map markers, and saving or
 * discarding edits to that user's buttons. Each test signs in an admin, seeds a second user
 * straight into the cloud, launches the app and opens that user from the admin screen. The seeded
 * logs fall on the 10th, 11th and 12th of the current month with the addresses A St, B St and C
 * St.
 */
package com.example.monitaxi

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.mockito.MockedStatic
import org.robolectric.annotation.Config
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import java.util.Calendar

class AdminTest : AppTest() {
    /**
     * Opened before and closed after each test; a static mock left open on the thread would make
     * the next mockStatic of the same class fail.
     */
    private lateinit var descriptors: MockedStatic<BitmapDescriptorFactory>

    /** Google Play services is missing here: marker icons come from a mocked factory. */
    @Before
    fun mockMarkerIcons() {
        descriptors = mockStatic(BitmapDescriptorFactory::class.java)
        descriptors.`when`<BitmapDescriptor> { BitmapDescriptorFactory.fromBitmap(anyOf(Bitmap::class.java)) }.thenReturn(mock(BitmapDescriptor::class.java))
    }

    @After
    fun closeMarkerIcons() = descriptors.close()

    /**
     * The phone is saved under the uid the sign-in returned, and permission and Yango are in place
     * before the test calls launch.
     */
    private fun signInAs(phone: String, admin: Boolean) {
        val uid = signIn(phone)
        FirebaseCloudHelper.saveUserPhone(uid, phone)
        // A merge write sets only isAdmin and keeps the rest of the user's document.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("isAdmin" to admin), SetOptions.merge())
        grantLocation()
        installYango()
    }

    /**
     * Noon on the given day of the current month, with minutes and seconds as they are now; day 10
     * gives the 10th at 12:mm.
     */
    private fun dayOfThisMonth(day: Int) = Timestamp(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, 12) }.time)

    /** A user with three logs on the 10th, 11th and 12th and two buttons, one of which geocodes. */
    private fun userWithData(phone: String): String {
        // The seeded user never signs in: its uid is built from the phone's digits,
        // "+972500000043" giving "uid972500000043".
        val uid = "uid" + phone.filter(Char::isDigit)
        FirebaseCloudHelper.saveUserPhone(uid, phone)
        // Latitudes come out as 32.10, 32.11 and 32.12; the log for the 11th carries the event
        // Home, a button label, which the screens show as "Order: Home".
        listOf(Triple(10, "APP_OPEN", "A St"), Triple(11, "Home", "B St"), Triple(12, "LOCATION_UPDATE", "C St")).forEach { (day, event, address) ->
            FirebaseCloudHelper.saveLocationLog(uid, LocationLog(dayOfThisMonth(day), 32.0 + day / 100.0, 34.8, event, address))
        }
        val buttons = listOf(ButtonData(label = "Home", color = Color.White, address = "Sample Street 10, Testville"), ButtonData(label = "Mall", color = Color.Red, address = "Nowhere 0"))
        FirebaseCloudHelper.saveUserConfigToCloud(uid, buttons, AppLanguage.ENGLISH, true)
        // Only Home's address is registered with the geocoder, so Mall's address finds no place.
        DeviceGeocoder.places["Sample Street 10, Testville"] = place("Sample Street 10", 32.1, 34.8)
        return uid
    }

    private fun openUser(phone: String) {
        compose.onNodeWithContentDescription(english.adminSettings).performClick()
        compose.onNodeWithText(english.selectUser).performClick()
        compose.onNodeWithText(phone).performClick()
    }

    /**
     * Taps each given day number in the picker in order, then confirms with OK.
     */
    private fun pickRange(vararg days: Int) {
        compose.onNodeWithContentDescription("Select Date Range").performClick()
        days.forEach { compose.onNodeWithText("$it").performClick() }
        compose.onNodeWithText("OK").performClick()
    }

    private fun assertShown(vararg texts: String) = listOf("A St", "B St", "C St").forEach {
        compose.onAllNodesWithText(it).assertCountEquals(if (it in texts) 1 else 0)
    }

    @Test
    fun theAdminIconShowsForAnAdminOnly() {
        signInAs("+972500000040", admin = false)
        launch()
        compose.onNodeWithContentDescription(english.settings).assertExists()
        compose.onNodeWithContentDescription(english.adminSettings).assertDoesNotExist()
        signInAs("+972500000041", admin = true)
        launch()
        compose.onNodeWithContentDescription(english.adminSettings).assertExists()
    }

    /**
     * Picking 11 then 10 still covers both days, and a lone 11 shows the 11th and later, B St and
     * C St.
     */
    @Test
    @Config(qualifiers = "h800dp")
    fun aPickedUsersLogsShowWithAddressesAndADateRangeKeepsItsDays() {
        signInAs("+972500000042", admin = true)
        userWithData("+972500000043")
        launch()
        openUser("+972500000043")
        compose.onNodeWithText(english.logs).performClick()
        assertShown("A St", "B St", "C St")
        compose.onNodeWithText("Order: Home").assertExists()
        pickRange(11, 10)
        assertShown("A St", "B St")
        pickRange(11)
        assertShown("B St", "C St")
    }

    @Test
    fun theMapTabShowsAMarkerPerLogAndPerGeocodedButton() {
        signInAs("+972500000044", admin = true)
        userWithData("+972500000045")
        launch()
        openUser("+972500000045")
        // Waits up to five seconds for exactly one Home button marker before checking the log
        // markers.
        waitFor { compose.onAllNodesWithText("Button: Home").fetchSemanticsNodes().size == 1 }
        listOf("App opened", "Order: Home").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("3. ", substring = true).assertExists()
        // Mall's address never geocodes, so it gets no marker.
        compose.onNodeWithText("Button: Mall").assertDoesNotExist()
    }

    /**
     * Opens settings, renames the first button through its label field, saves and goes back.
     */
    private fun editFirstButton(label: String) {
        compose.onNodeWithContentDescription(english.settings).performClick()
        compose.onAllNodesWithContentDescription("Edit").onFirst().performClick()
        compose.onNode(hasSetTextAction() and hasText(english.label)).performTextReplacement(label)
        compose.onNodeWithText(english.save).performClick()
        compose.onNodeWithContentDescription(english.back).performClick()
    }

    @Test
    fun aManagedUsersEditsAreSavedOrDiscardedAndTheAdminsOwnButtonsStay() {
        signInAs("+972500000046", admin = true)
        val uid = userWithData("+972500000047")
        launch()
        openUser("+972500000047")
        compose.onNodeWithText(english.manageUser).performClick()
        compose.onNodeWithText(english.exitUserManagement).performClick()
        // Cancelling the exit prompt keeps the user under management, so Mall, a button of that
        // user only, still shows.
        compose.onNodeWithText(english.cancel).performClick()
        compose.onNodeWithText("Mall").assertExists()
        editFirstButton("Clinic")
        compose.onNodeWithText(english.saveChanges).performClick()
        // Saving writes the managed user's list to the cloud while the admin's own buttons, Home
        // and Habima, stay in the activity.
        assertEquals(listOf("Clinic", "Mall"), cloudConfig(uid)!!.first.map { it.label })
        assertEquals(listOf("Home", "Habima"), activity.buttons.map { it.label })
        compose.onNodeWithText(english.manageUser).performClick()
        editFirstButton("Pharmacy")
        // Discarding leaves the cloud list as last saved, and the admin's stored buttons are still
        // untouched.
        compose.onNodeWithText(english.discardChanges).performClick()
        assertEquals(listOf("Clinic", "Mall"), cloudConfig(uid)!!.first.map { it.label })
        assertEquals(listOf("Home", "Habima"), StorageProvider.loadButtons(app, AppLanguage.ENGLISH).map { it.label })
    }
}
