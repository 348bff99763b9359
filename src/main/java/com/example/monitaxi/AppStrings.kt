/*
 * Groups every piece of on-screen text into one immutable value, with one named String property
 * for each label, message, button caption or dialog prompt. Screens read the text they need from a
 * single instance rather than from literals, so swapping the instance changes all displayed text
 * together.
 */
package com.example.monitaxi

/**
 * Every property is a required non-null String with no default, so a constructor call must supply
 * all of them. Positional calls depend on declaration order, so inserting a field shifts the later
 * arguments. As a data class, equality compares every field, and copy can override a few strings
 * while keeping the rest.
 */
data class AppStrings(
    val settings: String, val back: String, val voiceGuide: String, val language: String,
    val add: String, val edit: String, val delete: String, val save: String, val cancel: String,
    val label: String, val address: String, val color: String,
    val orderingTaxi: String, val clickBottomOrangeButton: String,
    val addressNotFound: String, val networkError: String, val locationPermissionRequired: String,
    val locationPermissionDetail: String, val goToSettings: String, val locationPermissionMandatory: String, val grantPermission: String,
    val yangoInstallDetail: String, val ensureYangoConfigured: String, val clickHereForYango: String,

    val home: String, val home_habima: String, val loading: String,
    val adminSettings: String, val manageUser: String, val exitUserManagement: String,
    val selectUser: String, val noUsersFound: String,
    val map: String,
    val logs: String,
    val noLogsAvailable: String,
    val selectUserForMap: String,
    val refreshUsers: String,
    val unsavedChanges: String,
    val unsavedChangesPrompt: String,
    val saveChanges: String,
    val discardChanges: String,
    val factoryReset: String,
    val confirmReset: String,
    val confirmResetMessage: String,

    // עדכון נכפה
    val updateRequired: String,
    val updateDetail: String,
    val updateApp: String,

    // צור קשר
    val contactUs: String,
    val aboutMonitaxi: String,
    val name: String,
    val phoneNumber: String,
    val emailAddress: String,
    val message: String,
    val send: String,
    val messageSentSuccessfully: String,
    val fillAllFields: String,
    val emailNotValid: String,
    val phoneNotValid: String,

    // ניהול משתמשים (מסך מנהל)
    val manageUserAndAccess: String,
    val manageUsersDesc: String
)
