// STAND-IN for Firebase Authentication (com.google.firebase:firebase-auth is not served here, and a
// sign-in service is not rebuilt). Only the members this app calls. Verifying a phone number "sends"
// the code at once through onCodeSent; signing in with the credential succeeds and makes a user whose
// uid is derived from the phone number. The signed-in user is kept in the app's preferences, so it
// stays signed in across later starts of the app, as with the real service.
package com.google.firebase.auth

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class PhoneAuthCredential internal constructor(internal val phoneNumber: String, val smsCode: String?)

class FirebaseAuth private constructor(private val prefs: SharedPreferences) {
    val currentUser: FirebaseUser?
        get() = prefs.getString(KEY_PHONE, null)?.let(::userFor)

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        prefs.edit().putString(KEY_PHONE, credential.phoneNumber).apply()
        return Tasks.forResult(AuthResult(userFor(credential.phoneNumber)))
    }

    companion object {
        private const val KEY_PHONE = "phone"

        // The real client finds the app through FirebaseApp; the stand-in asks the running process.
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return FirebaseAuth(app.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE))
        }

        private fun userFor(phone: String) = FirebaseUser("uid" + phone.filter(Char::isDigit), phone)
    }
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, checkNotNull(callbacks))
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** The verification id is the phone number itself; no SMS leaves this machine. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            options.callbacks.onCodeSent(options.phoneNumber, ForceResendingToken())
        }

        @JvmStatic
        fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}
