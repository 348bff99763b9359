/*
 * Shared setup for the Robolectric tests of the app. Top-level helpers and the geocoder shadow
 * prepare device conditions before a test calls AppTest.launch, which mocks the fused location
 * provider and then starts MainActivity. Cloud reads block on the calling thread with runBlocking.
 * Static state, meaning the geocoder registrations and the Mockito static mocks, is reset or
 * closed around every test so it cannot leak into the next.
 */
package com.example.monitaxi

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.MockedStatic
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the device's geocoder (Robolectric leaves the synchronous lookups unshadowed), for
 * every Geocoder on every thread: names resolve to the places registered here, and any position
 * reverse-geocodes to [here].
 */
@Implements(Geocoder::class)
class DeviceGeocoder {
    /**
     * maxResults is ignored: the list holds the registered place or is empty.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = listOfNotNull(places[locationName])

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(here)

    companion object {
        // A concurrent map and a volatile field are used because lookups can run on background
        // threads while the test writes.
        val places = ConcurrentHashMap<String, Address>()
        @Volatile var here: Address? = null

        // Called before every test, since the companion outlives test instances.
        fun reset() {
            places.clear()
            here = null
        }
    }
}

val app: Context get() = ApplicationProvider.getApplicationContext()
val prefs get() = app.getSharedPreferences("MonitaxiPrefs", Context.MODE_PRIVATE)
val english = translations[AppLanguage.ENGLISH]!!

fun place(line: String, lat: Double, lng: Double) = Address(Locale.ENGLISH).apply {
    setAddressLine(0, line)
    latitude = lat
    longitude = lng
}

fun location(lat: Double, lng: Double) = Location("gps").apply {
    latitude = lat
    longitude = lng
}

/** Google Play services is missing here: the fused provider answers with [fix]. */
fun mockFusedLocation(fix: Location?): Pair<MockedStatic<LocationServices>, FusedLocationProviderClient> {
    // RETURNS_MOCKS makes calls that are not stubbed return mocks instead of null.
    val client = mock(FusedLocationProviderClient::class.java, RETURNS_MOCKS)
    // Any priority and cancellation token get a task already completed with fix, which may be
    // null.
    `when`(client.getCurrentLocation(anyInt(), any(CancellationToken::class.java))).thenReturn(Tasks.forResult(fix))
    // The static mock stays active on this thread until closed, so the caller owns the returned
    // handle.
    val services = mockStatic(LocationServices::class.java)
    services.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }.thenReturn(client)
    return services to client
}

fun signIn(phone: String): String {
    // The current user is read right after this call without waiting on its task, and the !!
    // throws if no one is signed in by then.
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(phone, "123456"))
    return FirebaseAuth.getInstance().currentUser!!.uid
}

fun grantLocation() = shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Registers a package under Yango's name so the package manager reports the app as installed.
 */
fun installYango() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = YangoService.YANGO_PACKAGE
    applicationInfo = ApplicationInfo().apply { packageName = YangoService.YANGO_PACKAGE }
})

/**
 * runBlocking holds the calling thread until the cloud read finishes.
 */
fun cloudConfig(uid: String) = runBlocking { FirebaseCloudHelper.getUserConfigFromCloud(uid) }

fun track(uid: String) = runBlocking { FirebaseCloudHelper.getTrackForUser(uid) }

fun contactMessages() = runBlocking {
    FirebaseFirestore.getInstance().collection("contact_messages").get().await().documents
}

/** MainActivity started as Android starts it, after each test's own setup of the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
abstract class AppTest {
    /**
     * An empty rule, as launch starts the activity through ActivityScenario instead.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private var fused: MockedStatic<LocationServices>? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private var snapshotApplier: ObserverHandle? = null

    @Before
    fun resetDevice() = DeviceGeocoder.reset()

    /**
     * Compose applies state written outside composition through AndroidUiDispatcher.Main, which
     * outlives the test. If a background thread writes state as a test ends, that dispatcher's
     * message can be cleared by Robolectric's main looper reset, and the dispatcher then never
     * runs again: such writes stay pending and Compose never gets idle. Each test applies them.
     */
    @Before
    fun applySnapshotWrites() {
        val main = Handler(Looper.getMainLooper())
        val apply = Runnable { Snapshot.sendApplyNotifications() }
        // Every global state write posts at most one apply runnable, as a pending one is not
        // queued twice.
        snapshotApplier = Snapshot.registerGlobalWriteObserver { if (!main.hasCallbacks(apply)) main.post(apply) }
    }

    @After
    fun closeApp() {
        scenario?.close()
        fused?.close()
        snapshotApplier?.dispose()
    }

    /**
     * The fused location mock is made on the first launch only, so the fix given to a later launch
     * in the same test is ignored.
     */
    fun launch(fix: Location? = null): ActivityScenario<MainActivity> {
        if (fused == null) fused = mockFusedLocation(fix).first
        return ActivityScenario.launch(MainActivity::class.java).also {
            scenario = it
            compose.waitForIdle()
        }
    }

    /**
     * Fetches the activity through onActivity; the !! throws if launch has not run.
     */
    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario!!.onActivity { current = it }
            return current!!
        }

    /**
     * Waits up to 5000 ms, failing the test with a timeout if the condition never holds.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(5000, condition)
}

/** Mockito matchers for parameters that Kotlin sees as non-null. */
fun <T> anyOf(type: Class<T>): T = any(type) ?: nothing()

fun <T> capture(captor: ArgumentCaptor<T>): T = captor.capture() ?: nothing()

/**
 * The null only fills the Kotlin parameter type; any or capture has already registered the matcher
 * with Mockito.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> nothing(): T = null as T

fun cloudUsers() = runBlocking { FirebaseCloudHelper.getAllUsers().toMap() }
