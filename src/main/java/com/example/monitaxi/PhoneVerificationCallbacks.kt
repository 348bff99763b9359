package com.example.monitaxi

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

/**
 * Phone Verification Callbacks:
 * Handles Firebase phone/SMS authentication callbacks.
 */
class PhoneVerificationCallbacks(
    private val auth: FirebaseAuth,
    private val onLoginSuccess: (String) -> Unit,
    private val fullPhone: String,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val verificationIdState: MutableState<String?>,
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    /**
     * Instant or auto-retrieved verification signs in without a typed code; a failed sign-in
     * clears isLoading and shows the error, so the form can be used again.
     */
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential).addOnCompleteListener {
            if (it.isSuccessful) {
                onLoginSuccess(fullPhone)
            } else {
                isLoading.value = false
                Toast.makeText(context, it.exception?.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onVerificationFailed(e: FirebaseException) {
        // Clears loading so the form can be used again before the error is shown.
        isLoading.value = false
        Log.e("DEBUG_CHECK", "SMS Failed", e)
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }

    override fun onCodeSent(
        verificationId: String,
        token: PhoneAuthProvider.ForceResendingToken,
    ) {
        // Storing the id lets the code-entry step build the credential from the typed SMS code.
        isLoading.value = false
        verificationIdState.value = verificationId
        Log.d("DEBUG_CHECK", "SMS Sent")
    }
}
