// STAND-IN for the Places SDK's model types (com.google.android.libraries.places:places is not served
// here): only the members GooglePlacesService calls.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle
import java.util.UUID

class AutocompleteSessionToken private constructor(private val id: String) {
    override fun toString() = id

    companion object {
        @JvmStatic
        fun newInstance() = AutocompleteSessionToken(UUID.randomUUID().toString())
    }
}

class AutocompletePrediction(private val fullText: String) {
    fun getFullText(matchStyle: CharacterStyle?) = SpannableString(fullText)
}
