/*
 * Reads and writes Cloud Firestore for every cloud need of the app. Reads suspend on the Firestore
 * task and let failures reach the caller, except in isAdmin and sendContactMessage, which catch
 * them and return false. The config and location saves are not awaited, so a failure there is only
 * logged.
 */
package com.example.monitaxi

import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * The app's cloud store (Cloud Firestore). users/{uid} holds the phone number and the admin flag,
 * users/{uid}/logs the location log, user_configs/{uid} the buttons, language and voice setting,
 * and contact_messages the contact form's messages.
 */
object FirebaseCloudHelper {
    /**
     * A getter, so each access asks FirebaseFirestore.getInstance() for the instance rather than
     * keeping one in a field.
     */
    private val db get() = FirebaseFirestore.getInstance()

    suspend fun getUserConfigFromCloud(uid: String): Triple<List<ButtonData>, AppLanguage, Boolean>? {
        // A missing document returns null, so the caller can tell an unset config from a stored
        // empty button list.
        val doc = db.collection("user_configs").document(uid).get().await()
        if (!doc.exists()) return null
        @Suppress("UNCHECKED_CAST")
        val buttons = (doc.get("buttons") as? List<Map<String, Any?>>).orEmpty().map {
            // Each entry needs string id, label and address and a numeric color, or the cast
            // throws. The color is the ARGB int written by toArgb in saveUserConfigToCloud.
            ButtonData(
                id = it["id"] as String,
                label = it["label"] as String,
                color = Color((it["color"] as Number).toInt()),
                address = it["address"] as String
            )
        }
        // A missing or unrecognised code falls back to the device language.
        val lang = AppLanguage.fromCode(doc.getString("lang") ?: "") ?: AppLanguage.detectSystemLanguage()
        // voiceOn defaults to true when it is absent or not a boolean.
        return Triple(buttons, lang, doc.get("voiceOn") as? Boolean ?: true)
    }

    fun saveUserConfigToCloud(uid: String, buttons: List<ButtonData>, lang: AppLanguage, voiceOn: Boolean) {
        Log.d("DEBUG_CHECK", "FirebaseCloudHelper: Saving config for UID=$uid (${buttons.size} buttons)")
        val data = mapOf(
            "buttons" to buttons.map { mapOf("id" to it.id, "label" to it.label, "color" to it.color.toArgb(), "address" to it.address) },
            "lang" to lang.code,
            "voiceOn" to voiceOn
        )
        // set without merge replaces the whole document, so every field comes from this call.
        db.collection("user_configs").document(uid).set(data)
            .addOnFailureListener { Log.e("DEBUG_CHECK", "FirebaseCloudHelper: Config save failed", it) }
    }

    /**
     * A user without a stored phone is listed by its uid instead.
     */
    suspend fun getAllUsers(): List<Pair<String, String>> =
        db.collection("users").get().await().documents.map { it.id to (it.getString("phone") ?: it.id) }

    /**
     * Logs come oldest first. A log without a timestamp or numeric coordinates makes the cast
     * throw; a missing address becomes empty.
     */
    suspend fun getTrackForUser(uid: String): List<LocationLog> =
        db.collection("users").document(uid).collection("logs").orderBy("timestamp").get().await().documents.map {
            LocationLog(
                timestamp = it.get("timestamp") as Timestamp,
                latitude = (it.get("latitude") as Number).toDouble(),
                longitude = (it.get("longitude") as Number).toDouble(),
                destination = it.getString("destination"),
                address = it.getString("address") ?: ""
            )
        }

    fun saveLocationLog(uid: String, log: LocationLog) {
        val data = mapOf(
            "timestamp" to log.timestamp,
            "latitude" to log.latitude,
            "longitude" to log.longitude,
            "destination" to log.destination,
            "address" to log.address
        )
        db.collection("users").document(uid).collection("logs").add(data)
            .addOnFailureListener { Log.e("DEBUG_CHECK", "FirebaseCloudHelper: Log save failed", it) }
    }

    /** Stored at sign-in, so the admin's user list shows the phone number. */
    fun saveUserPhone(uid: String, phone: String) {
        // Merge keeps the other fields of the document, such as the admin flag.
        db.collection("users").document(uid).set(mapOf("phone" to phone), SetOptions.merge())
    }

    /** The admin flag is set on the user's document from the console, never by the app. */
    suspend fun isAdmin(uid: String): Boolean = try {
        // Comparing with true makes a missing or non-boolean flag count as not admin.
        db.collection("users").document(uid).get().await().get("isAdmin") == true
    } catch (e: Exception) {
        Log.e("DEBUG_CHECK", "FirebaseCloudHelper: Admin check failed", e)
        false
    }

    /**
     * Awaiting the write means true is returned only once the message is stored.
     */
    suspend fun sendContactMessage(name: String, phone: String, email: String, message: String): Boolean = try {
        val data = mapOf("name" to name, "phone" to phone, "email" to email, "message" to message, "timestamp" to Timestamp.now())
        db.collection("contact_messages").add(data).await()
        true
    } catch (e: Exception) {
        Log.e("DEBUG_CHECK", "FirebaseCloudHelper: Contact message failed", e)
        false
    }
}
