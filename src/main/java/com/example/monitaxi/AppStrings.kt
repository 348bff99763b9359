package com.example.monitaxi

/**
 * Holds every user-visible text as one value per language, so switching language means swapping a
 * single instance. The constructor has no defaults, so a new field must be supplied in every place
 * an instance is built. Being a data class, two languages with identical texts compare equal, and
 * copy() can override single texts without restating the rest.
 */
data class AppStrings(
    val settings: String, val back: String, val voiceGuide: String, val language: String,
    val add: String, val edit: String, val delete: String, val save: String, val cancel: String,
    val label: String, val address: String, val color: String,
    val taxiTo: String, val orderHint: String,
    val addressNotFound: String, val networkError: String, val clickPrompt: String,
    val locationRationale: String, val goToSettings: String, val permissionRequired: String, val grantPermission: String,
    val installYango: String, val yangoConfigNote: String, val yangoInstallClick: String,

    val home: String, val habima: String, val loading: String,
    val adminSettings: String, val manageUser: String, val exitUserManagement: String,
    val selectUser: String, val noUsersFound: String,
    val map: String,
    val logs: String,
    val noMovementData: String,
    val selectUserToViewHistory: String,
    val refreshUsers: String,
    val confirmSaveTitle: String,
    val confirmSaveMessage: String,
    val saveChanges: String,
    val discardChanges: String,
    val factoryReset: String,
    val confirmResetTitle: String,
    val confirmResetMessage: String,

    // עדכון נכפה
    val updateRequired: String,
    val updateRequiredDesc: String,
    val updateApp: String,

    // צור קשר
    val contactUs: String,
    val contactSubject: String,
    val nameField: String,
    val phoneField: String,
    val emailField: String,
    val messageField: String,
    val send: String,
    val messageSent: String,
    val fillAllFields: String,
    val invalidEmail: String,
    val invalidPhone: String
)
