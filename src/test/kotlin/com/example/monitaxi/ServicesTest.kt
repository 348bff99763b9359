/*
 * Exercises the background services under Robolectric and the in-process stubs: the location
 * service's tracking fixes and interval switch, the cloud helper's config, phone and admin
 * records, and Yango ordering. Fixes come from mockFusedLocation and addresses from the
 * DeviceGeocoder shadow, whose here and places each test sets. Results are read back through track
 * and cloudConfig, and work that ends on other threads is awaited with waitFor.
 */
package com.example.monitaxi

import android.app.Application
import android.os.Looper
import androidx.compose.ui.graphics.Color
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class ServicesTest {
    /**
     * DeviceGeocoder is reset before every test because tests assign its here and places, and the
     * shadow class is shared.
     */
    @Before
    fun resetDevice() = DeviceGeocoder.reset()

    /**
     * Polls the condition for up to five seconds. Between checks it idles the main looper so that
     * posted callbacks run, and sleeps 10 ms so that background work can finish. Past the
     * deadline, check throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aTrackingFixIsLoggedAsLocationUpdateWithItsAddress() {
        val uid = signIn("+972500000001")
        DeviceGeocoder.here = place("Dizengoff 50, Tel Aviv", 32.078, 34.774)
        val (services, client) = mockFusedLocation(null)
        services.use {
            val controller = Robolectric.buildService(MonitaxiLocationService::class.java).create().startCommand(0, 1)
            val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
            // The captured callback is the one the service registered, so the test can deliver a
            // fix itself in place of the fused provider.
            verify(client).requestLocationUpdates(anyOf(LocationRequest::class.java), capture(callback), anyOf(Looper::class.java))
            callback.value.onLocationResult(LocationResult.create(listOf(location(32.078, 34.774))))
            waitFor { track(uid).isNotEmpty() }
            val log = track(uid).single()
            assertEquals("LOCATION_UPDATE" to "Dizengoff 50, Tel Aviv", log.destination to log.address)
            assertEquals(32.078, log.latitude, 1e-9)
            controller.destroy()
        }
    }

    @Test
    fun anOrderTriggerSwitchesTheServiceToHighFrequency() {
        val (services, client) = mockFusedLocation(null)
        services.use {
            val controller = Robolectric.buildService(MonitaxiLocationService::class.java).create().startCommand(0, 1)
            LocationTracker.triggerOrderTracking(app)
            // triggerOrderTracking only starts the service with an intent. Robolectric records
            // that intent instead of delivering it, so the test hands it to the same controller as
            // a second start command.
            val trigger = shadowOf(app as Application).nextStartedService
            assertEquals(MonitaxiLocationService.ACTION_ORDER_TRIGGERED, trigger.action)
            controller.withIntent(trigger).startCommand(0, 2)
            val requests = ArgumentCaptor.forClass(LocationRequest::class.java)
            verify(client, atLeastOnce()).requestLocationUpdates(capture(requests), anyOf(LocationCallback::class.java), anyOf(Looper::class.java))
            // Two requests are expected, in this order: 7,200,000 ms (two hours) from the first
            // start, then 120,000 ms (two minutes) after the trigger. The second request's fastest
            // rate is 60,000 ms, which is one update a minute.
            assertEquals(listOf(7_200_000L, 120_000L), requests.allValues.map { it.intervalMillis })
            assertEquals(60_000L, requests.allValues.last().minUpdateIntervalMillis)
            controller.destroy()
        }
    }

    @Test
    fun aUserConfigIsSavedAndReadBack() {
        val buttons = listOf(ButtonData(label = "Clinic", color = Color(0xFF2E7D32), address = "Herzl 1"))
        FirebaseCloudHelper.saveUserConfigToCloud("uid-config", buttons, AppLanguage.RUSSIAN, false)
        assertEquals(Triple(buttons, AppLanguage.RUSSIAN, false), cloudConfig("uid-config"))
        // A uid with no saved config reads back as null, not as defaults.
        assertNull(cloudConfig("uid-without-config"))
    }

    @Test
    fun theAdminFlagIsReadFromTheUsersDocument() = runBlocking {
        FirebaseCloudHelper.saveUserPhone("uid-admin", "+972500000002")
        assertFalse(FirebaseCloudHelper.isAdmin("uid-admin"))
        // The flag is written with merge so that the phone saved above stays in the same users
        // document, which getAllUsers still lists afterwards.
        FirebaseFirestore.getInstance().collection("users").document("uid-admin").set(mapOf("isAdmin" to true), SetOptions.merge())
        assertTrue(FirebaseCloudHelper.isAdmin("uid-admin"))
        assertTrue("uid-admin" to "+972500000002" in FirebaseCloudHelper.getAllUsers())
    }

    @Test
    fun anOrderOpensYangosRouteAndIsLoggedUnderTheButtonsLabel() {
        val uid = signIn("+972500000003")
        DeviceGeocoder.places["Tarsat 2, Tel Aviv-Yafo"] = place("Tarsat 2", 32.0726, 34.7794)
        DeviceGeocoder.here = place("Ben Yehuda 1, Tel Aviv", 32.08, 34.77)
        mockFusedLocation(location(32.08, 34.77)).first.use {
            // The destination is looked up in places and the pickup in here. The test expects the
            // route to carry the destination's coordinates and the log entry to pair the button's
            // label with the pickup address.
            runBlocking { YangoService.executeYangoAction(app, "Tarsat 2, Tel Aviv-Yafo", english, "Habima") }
        }
        val uri = shadowOf(app as Application).nextStartedActivity.data.toString()
        assertTrue(uri, uri.contains("/route?end-lat=32.0726&end-lon=34.7794"))
        assertEquals(listOf("Habima" to "Ben Yehuda 1, Tel Aviv"), track(uid).map { it.destination to it.address })
    }

    @Test
    fun anAddressThatFindsNoPlaceShowsAddressNotFoundAndOpensNothing() {
        runBlocking { YangoService.executeYangoAction(app, "Nowhere 0", english, "Nowhere") }
        assertEquals(english.addressNotFound, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app as Application).nextStartedActivity)
    }
}
