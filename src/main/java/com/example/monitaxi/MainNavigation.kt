/*
 * Keeps every screen's state in remembered MutableStates and picks one screen per composition by
 * priority: sign-in while there is no user, then the permission screen, then the admin map, then
 * settings, else the taxi buttons. The editor, reset and exit dialogs draw over whichever screen
 * is showing. All button, voice and language edits go through onButtons, onVoice and onLang, which
 * update the screen and persist only outside managed mode. A sign-in made during this session runs
 * the login sync before the admin check. Also holds the login and permission screens and helpers
 * that detect the ride app and open its store page.
 */
package com.example.monitaxi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Joins the app's screens: sign-in, the location permission screen, the taxi buttons, settings and,
 * for admins, the admin map and managed-user mode. In managed mode the buttons, language and voice
 * are the managed user's copy, which only reaches the cloud when the admin saves on leaving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainNavigation(
    locationPermissionGranted: Boolean,
    hasAttemptedInitialRequest: Boolean,
    initialButtons: List<ButtonData>,
    initialAppLang: AppLanguage,
    isFreshInstall: Boolean,
    onButtonsChanged: (List<ButtonData>) -> Unit,
    onLangChanged: (AppLanguage) -> Unit,
    onRequestLocation: () -> Unit,
    onSpeak: (String, AppLanguage) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The "lang" and "voice_on" keys here are written by saveOwnConfig and read back on leaving
    // managed mode.
    val prefs = remember { context.getSharedPreferences("MonitaxiPrefs", Context.MODE_PRIVATE) }
    val auth = remember { FirebaseAuth.getInstance() }

    val currentButtons = remember { mutableStateOf(initialButtons) }
    val currentLang = remember { mutableStateOf(initialAppLang) }
    // Voice is on when no setting has been stored yet.
    val voiceEnabled = remember { mutableStateOf(prefs.getBoolean("voice_on", true)) }
    val currentUser = remember { mutableStateOf(auth.currentUser) }
    // Computed once at first composition, so it tells an already signed-in start from a sign-in
    // made on this screen.
    val signedInAtStart = remember { currentUser.value != null }
    val isAdmin = remember { mutableStateOf(false) }
    val isOrdering = remember { mutableStateOf(false) }
    // Rechecked on every resume, so installing the app from the store page updates the screen on
    // return.
    val yangoInstalled = remember { mutableStateOf(isYangoInstalled(context)) }

    val showSettings = remember { mutableStateOf(false) }
    val showAdminMap = remember { mutableStateOf(false) }
    val showEditor = remember { mutableStateOf(false) }
    val editBtn = remember { mutableStateOf<ButtonData?>(null) }
    val showResetConfirmation = remember { mutableStateOf(false) }
    val showExitConfirmation = remember { mutableStateOf(false) }
    // Holds the managed user's uid as first, used for the cloud read, and the phone as second,
    // shown as the managed user's name.
    val managedUser = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Set when the managed user has no config document; settings only acts on it in managed mode.
    val managedConfigMissing = remember { mutableStateOf(false) }
    val selectedAdminUser = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The !! requires translations to hold ENGLISH whenever the current language has no entry.
    val s = translations[currentLang.value] ?: translations[AppLanguage.ENGLISH]!!
    // The admin's own texts, which stay in the admin's language while a user is managed.
    val adminS = translations[initialAppLang] ?: s

    // Outside managed mode the screen follows the activity's own state (cloud sync, home address);
    // leaving managed mode brings the admin's own buttons, language and voice back.
    LaunchedEffect(initialButtons, initialAppLang, managedUser.value) {
        // While managing, a new initialButtons from the activity does not overwrite the managed
        // copy; setting managedUser back to null re-keys the effect and restores the admin's own
        // state.
        if (managedUser.value == null) {
            currentButtons.value = initialButtons
            currentLang.value = initialAppLang
            voiceEnabled.value = prefs.getBoolean("voice_on", true)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner gets its own observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) yangoInstalled.value = isYangoInstalled(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // In the user's own mode every change is saved with the language and voice on screen, which
    // MainActivity.syncConfigToCloud reads back for the cloud copy.
    val saveOwnConfig: (List<ButtonData>) -> Unit = { list ->
        prefs.edit().putString("lang", currentLang.value.code).putBoolean("voice_on", voiceEnabled.value).apply()
        onButtonsChanged(list)
    }
    // All three handlers update the screen first; in managed mode the change stays in memory until
    // the exit dialog saves or discards it.
    val onButtons: (List<ButtonData>) -> Unit = { list ->
        currentButtons.value = list
        if (managedUser.value == null) saveOwnConfig(list)
    }
    val onVoice: (Boolean) -> Unit = { on ->
        voiceEnabled.value = on
        if (managedUser.value == null) saveOwnConfig(currentButtons.value)
    }
    val onLang: (AppLanguage) -> Unit = { lang ->
        currentLang.value = lang
        if (managedUser.value == null) {
            // The activity hears of the language change before the config, which reads
            // currentLang, is saved.
            onLangChanged(lang)
            saveOwnConfig(currentButtons.value)
        }
    }
    // Runs again for each user change; with no user it stops before the admin check.
    LaunchedEffect(currentUser.value) {
        val uid = currentUser.value?.uid ?: return@LaunchedEffect
        if (!signedInAtStart) {
            // Only a sign-in made during this session pulls the cloud config; a user already
            // signed in at start keeps the local state.
            MainNavigationLoginSync(currentUser, isFreshInstall, prefs, saveOwnConfig, onLangChanged, currentButtons, currentLang, voiceEnabled)()
        }
        // A failed check yields false, so the admin icon stays hidden.
        isAdmin.value = FirebaseCloudHelper.isAdmin(uid)
    }
    // Clearing managedUser triggers the restore effect above, and the admin lands back on the map,
    // not the main screen.
    val leaveManagedMode = {
        showExitConfirmation.value = false
        managedUser.value = null
        showSettings.value = false
        showAdminMap.value = true
    }

    when {
        // The phone is saved before currentUser is set. Setting currentUser then starts the effect
        // above; if auth still has no user, the login screen stays.
        currentUser.value == null -> LoginScreen(s, auth) { phone ->
            auth.currentUser?.let { FirebaseCloudHelper.saveUserPhone(it.uid, phone) }
            currentUser.value = auth.currentUser
        }
        // Checked after sign-in, so a signed-out user always sees the login screen first.
        !locationPermissionGranted -> PermissionScreen(s, hasAttemptedInitialRequest, onRequestLocation)
        // The admin map shows in the admin's language even while settings would also be flagged.
        showAdminMap.value -> AdminTrackMapScreen(
            s = adminS,
            selectedUser = selectedAdminUser.value,
            onUserSelected = { selectedAdminUser.value = it },
            onBack = { showAdminMap.value = false },
            onManageUser = { user ->
                scope.launch {
                    // If this read throws, the coroutine stops here and nothing below changes.
                    val config = FirebaseCloudHelper.getUserConfigFromCloud(user.first)
                    // A missing config gives empty buttons and voice on, and keeps the language on
                    // screen.
                    managedConfigMissing.value = config == null
                    currentButtons.value = config?.first ?: emptyList()
                    currentLang.value = config?.second ?: currentLang.value
                    voiceEnabled.value = config?.third ?: true
                    // managedUser is set last, after the copy is loaded, so the restore effect
                    // sees a non-null user and leaves the loaded state alone.
                    managedUser.value = user
                    showAdminMap.value = false
                }
            }
        )
        // In managed mode, Back opens the save-or-discard dialog instead of closing settings.
        showSettings.value -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(s.settings) },
                    navigationIcon = {
                        IconButton(onClick = { if (managedUser.value != null) showExitConfirmation.value = true else showSettings.value = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back)
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            editBtn.value = null
                            GooglePlacesService.resetSession()
                            showEditor.value = true
                        }) { Icon(Icons.Default.Add, contentDescription = s.add) }
                        IconButton(onClick = { showResetConfirmation.value = true }) {
                            Icon(Icons.Default.Refresh, contentDescription = s.factoryReset)
                        }
                    }
                )
            }
        ) { padding ->
            SettingsScreenContent(
                managedUser.value != null && managedConfigMissing.value, s, voiceEnabled.value, onVoice,
                currentLang.value, onLang, context, currentButtons.value, editBtn, showEditor, onButtons
            )(padding)
        }
        else -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Monitaxi") },
                    actions = {
                        if (isAdmin.value && managedUser.value == null) {
                            // The map entry shows only for admins who are not already managing a
                            // user.
                            IconButton(onClick = { showAdminMap.value = true }) { AdminSettingsIcon(s)() }
                        }
                        IconButton(onClick = { showSettings.value = true }) {
                            Icon(Icons.Default.Settings, contentDescription = s.settings)
                        }
                    }
                )
            }
        ) { padding ->
            Column(Modifier.padding(padding)) {
                if (!yangoInstalled.value) {
                    // The card shows only while the ride app's package is not found.
                    Card(onClick = { openYangoStorePage(context) }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        MainNavigationYangoContent(s)()
                    }
                }
                // Given zero padding because the surrounding Column already applies the
                // scaffold's.
                MainTaxiScreenContent(
                    managedUserName = managedUser.value?.second,
                    buttons = currentButtons.value,
                    adminS = adminS,
                    onExitManagedMode = { showExitConfirmation.value = true },
                    yangoInstalled = yangoInstalled.value,
                    isOrdering = isOrdering.value,
                    onOrder = { btn ->
                        scope.launch { MainNavigationTaxiOrder(context, s, onSpeak, btn, voiceEnabled, currentLang, isOrdering)() }
                    },
                    onOrderLogOnly = { btn ->
                        scope.launch { MainNavigationManagedTaxiOrder(context, s, onSpeak, btn, voiceEnabled, currentLang, isOrdering)() }
                    }
                )(PaddingValues())
            }
        }
    }

    // Both the Add action and the row's edit icon open this dialog.
    if (showEditor.value) {
        ButtonEditorDialog(
            existing = editBtn.value,
            strings = s,
            onDismiss = { showEditor.value = false },
            onSave = { saved ->
                val list = currentButtons.value
                onButtons(if (list.any { it.id == saved.id }) list.map { if (it.id == saved.id) saved else it } else list + saved)
                showEditor.value = false
            }
        )
    }
    if (showResetConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirmation.value = false },
            title = { Text(s.confirmReset) },
            text = { Text(s.confirmResetMessage) },
            confirmButton = {
                TextButton(onClick = {
                    onButtons(StorageProvider.defaultButtons(currentLang.value))
                    showResetConfirmation.value = false
                }) { Text(s.factoryReset) }
            },
            dismissButton = { TextButton(onClick = { showResetConfirmation.value = false }) { Text(s.cancel) } }
        )
    }
    // Written in adminS, so the admin can read it whatever language the managed user has.
    if (showExitConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showExitConfirmation.value = false },
            title = { Text(adminS.unsavedChanges) },
            text = { Text(adminS.unsavedChangesPrompt) },
            confirmButton = {
                TextButton(onClick = {
                    saveManagedUserConfig(managedUser, currentButtons, currentLang, voiceEnabled, showExitConfirmation, showSettings, showAdminMap)
                }) { Text(adminS.saveChanges) }
            },
            dismissButton = {
                Row {
                    // Discarding drops the in-memory copy without any cloud write.
                    TextButton(onClick = leaveManagedMode) { Text(adminS.discardChanges) }
                    TextButton(onClick = { showExitConfirmation.value = false }) { ExitConfirmationDialogCancelText(adminS)(this) }
                }
            }
        )
    }
}

/** One large destination button in the button's colour, its label dark or light to stay readable. */
@Composable
fun TaxiButton(btn: ButtonData, isEnabled: Boolean, onOrder: () -> Unit) {
    Button(
        onClick = onOrder,
        enabled = isEnabled,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(120.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = btn.color,
            contentColor = if (btn.color.luminance() > 0.5f) Color.Black else Color.White
        )
    ) {
        Text(btn.label, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Phone number, then the SMS code; an empty number is refused before anything is sent. */
@Composable
private fun LoginScreen(s: AppStrings, auth: FirebaseAuth, onLoginSuccess: (String) -> Unit) {
    val context = LocalContext.current
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val verificationId = remember { mutableStateOf<String?>(null) }
    // Local numbers are taken as Israeli ones: a leading 0 gives way to +972.
    val fullPhone = phone.value.trim().let { if (it.startsWith("+")) it else "+972" + it.removePrefix("0") }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Monitaxi", fontSize = 32.sp, fontWeight = FontWeight.Bold)
        val id = verificationId.value
        // A null verificationId means the phone step; once it is set, the screen switches to the
        // code step.
        if (id == null) {
            OutlinedTextField(phone.value, { phone.value = it }, label = { Text(s.phoneNumber) }, singleLine = true)
            Button(enabled = !isLoading.value, onClick = {
                if (phone.value.isBlank()) {
                    Toast.makeText(context, s.phoneNotValid, Toast.LENGTH_SHORT).show()
                } else {
                    isLoading.value = true
                    val callbacks = PhoneVerificationCallbacks(auth, onLoginSuccess, fullPhone, context, isLoading, verificationId)
                    PhoneAuthProvider.verifyPhoneNumber(
                        PhoneAuthOptions.newBuilder(auth).setPhoneNumber(fullPhone).setTimeout(60L, TimeUnit.SECONDS)
                            .setActivity(context as Activity).setCallbacks(callbacks).build()
                    )
                }
            }) { Text(s.send) }
        } else {
            OutlinedTextField(code.value, { code.value = it }, label = { Text("SMS code") }, singleLine = true)
            // OK stays disabled while the code is blank or a request is running.
            Button(enabled = !isLoading.value && code.value.isNotBlank(), onClick = {
                isLoading.value = true
                auth.signInWithCredential(PhoneAuthProvider.getCredential(id, code.value.trim())).addOnCompleteListener {
                    isLoading.value = false
                    // fullPhone is built from the field as it stands now, so it is the number the
                    // code was sent to only if the field has not changed since.
                    if (it.isSuccessful) onLoginSuccess(fullPhone) else Toast.makeText(context, it.exception?.message, Toast.LENGTH_LONG).show()
                }
            }) { Text("OK") }
        }
        if (isLoading.value) CircularProgressIndicator()
    }
}

/**
 * The third rapid tap asks for the permission; after fewer taps the prompt shows 2 s after the last
 * one and the count starts again.
 */
@Composable
private fun PermissionScreen(s: AppStrings, hasAttemptedInitialRequest: Boolean, onRequestLocation: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clickCount = remember { mutableIntStateOf(0) }
    val currentToast = remember { mutableStateOf<Toast?>(null) }
    val promptJob = remember { mutableStateOf<Job?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(s.locationPermissionDetail, fontSize = 20.sp, textAlign = TextAlign.Center)
        if (hasAttemptedInitialRequest) {
            Text(s.locationPermissionMandatory, fontSize = 18.sp, color = Color.Yellow, textAlign = TextAlign.Center)
        }
        Button(
            onClick = {
                promptJob.value?.cancel()
                clickCount.intValue++
                if (clickCount.intValue >= 3) {
                    clickCount.intValue = 0
                    onRequestLocation()
                } else {
                    promptJob.value = scope.launch { showClickPromptAfterDelay(context, s, currentToast, clickCount) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(160.dp)
        ) {
            // After the first request the label points to system settings instead.
            Text(if (hasAttemptedInitialRequest) s.goToSettings else s.grantPermission, fontSize = 28.sp)
        }
    }
}

private fun isYangoInstalled(context: Context) = try {
    // getPackageInfo throws NameNotFoundException for a package it cannot find, which maps to
    // false.
    context.packageManager.getPackageInfo(YangoService.YANGO_PACKAGE, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

private fun openYangoStorePage(context: Context) {
    try {
        // The market: link opens the store app; when no activity handles it, the Play Store web
        // page opens instead.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${YangoService.YANGO_PACKAGE}")))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${YangoService.YANGO_PACKAGE}")))
    }
}
