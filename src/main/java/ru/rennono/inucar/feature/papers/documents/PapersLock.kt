/*
 * Gates the papers screens behind device authentication. A stored preference turns the lock on.
 * rememberPapersAuthentication turns one request into a biometric prompt or a
 * confirm-device-credential activity, then waits on a PapersUnlockAttempts tracker for the result.
 * PapersLock calls it once the screen reaches RESUMED and again from its buttons, keeps
 * authorization in Compose state that ON_PAUSE and ON_STOP reset, and has SecurePapersWindow set
 * FLAG_SECURE on the hosting window. When euroAcceptanceDependencies() is non-null, the lock reads
 * as enabled and authentication returns without a prompt, based only on whether the caller is
 * current.
 */
package ru.rennono.inucar.feature.papers.documents

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.wiring.euroAcceptanceDependencies

/**
 * Boolean key in the papers_privacy preferences, written by the lockThisScreen callback in
 * PapersLock; a missing value reads as false, meaning the lock is off.
 */
private const val LOCK_KEY = "requires_unlock"

// Biometric errors after which the device credential is offered instead.
private val credentialFallbackErrors =
    setOf(
        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
        BiometricPrompt.ERROR_HW_UNAVAILABLE,
        BiometricPrompt.ERROR_LOCKOUT,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
        BiometricPrompt.ERROR_NO_BIOMETRICS,
        BiometricPrompt.ERROR_HW_NOT_PRESENT,
        BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED,
    )

/**
 * Follows baseContext through each ContextWrapper until it reaches an Activity. It returns null
 * when the chain ends at a context that is neither, as it does when starting from the application
 * context.
 */
internal fun Context.papersActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.papersActivity()
        else -> null
    }

/**
 * Goes through applicationContext, so callers in any activity or dialog read and write the same
 * named preferences file.
 */
private fun Context.papersPrivacyPreferences(): SharedPreferences =
    applicationContext.getSharedPreferences("papers_privacy", Context.MODE_PRIVATE)

/**
 * Returns whether the lock is on and recomposes the caller when the stored flag changes or the
 * preferences are cleared.
 */
@Composable
internal fun rememberPapersLockEnabled(): Boolean {
    // With these dependencies present, the stored preference is never read and the lock always
    // reports enabled.
    if (euroAcceptanceDependencies() != null) {
        return true
    }
    val context = LocalContext.current
    val preferences = remember(context) { context.papersPrivacyPreferences() }
    val enabled = remember(preferences) {
        mutableStateOf(preferences.getBoolean(LOCK_KEY, false))
    }
    DisposableEffect(preferences) {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                // A null key means the preferences were cleared.
                if (key == null || key == LOCK_KEY) {
                    enabled.value = preferences.getBoolean(LOCK_KEY, false)
                }
            }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reading again after registering catches a write made between the initial read in
        // remember and the moment the listener was attached.
        enabled.value = preferences.getBoolean(LOCK_KEY, false)
        // Ties the listener to this composition, so a disposed screen stops reacting to writes.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return enabled.value
}

/**
 * Builds a suspend function that runs one unlock and resolves to Unlocked, Cancelled or
 * Unavailable. isCurrent is checked before starting and again once a result arrives, so a caller
 * that went stale gets Cancelled.
 */
@Composable
internal fun rememberPapersAuthentication(
    reason: String,
    isCurrent: () -> Boolean = { true },
): suspend (Boolean) -> EuroUnlockResult {
    // No system UI is involved here: the result depends only on isCurrent at the moment of the
    // call.
    if (euroAcceptanceDependencies() != null) {
        return remember<suspend (Boolean) -> EuroUnlockResult>(isCurrent) {
            {
                if (isCurrent()) {
                    EuroUnlockResult.Unlocked
                } else {
                    EuroUnlockResult.Cancelled
                }
            }
        }
    }
    val context = LocalContext.current
    val activity = context.papersActivity()
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the remembered lambda and the launcher callback call the newest isCurrent without being
    // rebuilt.
    val currentIsCurrent = rememberUpdatedState(isCurrent)
    // One tracker per activity. The biometric callbacks, the credential launcher, the lifecycle
    // observer and the waiting coroutine all reach the same attempt through it.
    val attempts = remember(activity) { PapersUnlockAttempts() }
    // Single-slot holder for the prompt on screen, so ON_STOP, dispose and the finally block below
    // can cancel it.
    val activePrompt = remember(attempts) { arrayOfNulls<BiometricPrompt>(1) }
    // Holds the attempt waiting on the credential activity. While it is non-null, a new call
    // returns Cancelled instead of launching a second screen.
    val awaitingCredential = remember(attempts) { arrayOfNulls<PapersUnlockAttempts.Attempt>(1) }
    // Used as the prompt's negative button label, the same label as the code button in PapersLock.
    // Tapping it raises ERROR_NEGATIVE_BUTTON, which is in credentialFallbackErrors, so it leads
    // to the device credential.
    val cancelledReason = stringResource(R.string.papers_unlock_code)
    val credential = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The slot is read and cleared first, so a result with no attempt waiting is dropped.
        val attempt = awaitingCredential[0]
        awaitingCredential[0] = null
        if (attempt == null) return@rememberLauncherForActivityResult
        val result =
            if (it.resultCode == Activity.RESULT_OK && currentIsCurrent.value()) {
                EuroUnlockResult.Unlocked
            } else {
                EuroUnlockResult.Cancelled
            }
        attempts.finish(attempt, UnlockMethod.CREDENTIAL, result)
    }
    DisposableEffect(attempts, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // ON_STOP calls stopBiometric rather than cancel and dismisses any prompt on
                // screen; the whole tracker is cancelled only on dispose.
                attempts.stopBiometric()
                activePrompt[0]?.cancelAuthentication()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            attempts.cancel()
            activePrompt[0]?.cancelAuthentication()
            activePrompt[0] = null
        }
    }

    // Runs the credential path for an attempt. It finishes the attempt itself in every case except
    // a successful launch, where the launcher callback finishes it instead.
    fun useCredential(attempt: PapersUnlockAttempts.Attempt) {
        try {
            @Suppress("DEPRECATION")
            val intent = keyguard?.createConfirmDeviceCredentialIntent(reason, null)
            if (intent == null) {
                val result =
                    if (keyguard == null || keyguard.isDeviceSecure) {
                        EuroUnlockResult.Cancelled
                    } else {
                        EuroUnlockResult.Unavailable
                    }
                attempts.finish(attempt, UnlockMethod.CREDENTIAL, result)
            } else {
                // Filled before launch so the callback can find the attempt it belongs to.
                awaitingCredential[0] = attempt
                credential.launch(intent)
            }
        } catch (_: RuntimeException) {
            // Clearing the slot after a failed launch keeps later calls from being rejected by the
            // pending-credential check.
            awaitingCredential[0] = null
            attempts.finish(attempt, UnlockMethod.CREDENTIAL, EuroUnlockResult.Cancelled)
        }
    }

    // Keyed on every captured object, so the closure is rebuilt whenever the activity, tracker,
    // launcher or strings change.
    return remember<suspend (Boolean) -> EuroUnlockResult>(
        currentIsCurrent,
        lifecycle,
        keyguard,
        activity,
        awaitingCredential,
        context,
        attempts,
        reason,
        credential,
        cancelledReason,
        activePrompt,
    ) {
        authenticate@{ withCode: Boolean ->
            if (!currentIsCurrent.value() || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                EuroUnlockResult.Cancelled
            } else if (keyguard?.isDeviceSecure == false) {
                EuroUnlockResult.Unavailable
            } else if (activity == null || awaitingCredential[0] != null) {
                EuroUnlockResult.Cancelled
            } else {
                val fragmentActivity =
                    (activity as? FragmentActivity)?.takeIf { !withCode && papersBiometricsAvailable(context) }
                val method =
                    if (fragmentActivity == null) {
                        UnlockMethod.CREDENTIAL
                    } else {
                        UnlockMethod.BIOMETRIC
                    }
                // When begin returns null, nothing is shown and the caller gets Cancelled.
                val attempt = attempts.begin(method) ?: return@authenticate EuroUnlockResult.Cancelled

                // Moves the same attempt to the credential path, but only when attempts.fallback
                // returns true.
                fun fallback() {
                    if (attempts.fallback(attempt)) {
                        useCredential(attempt)
                    }
                }

                try {
                    if (fragmentActivity == null) {
                        useCredential(attempt)
                    } else {
                        try {
                            val info =
                                BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(reason)
                                    .setNegativeButtonText(cancelledReason)
                                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                                    .build()
                            val prompt =
                                BiometricPrompt(
                                    fragmentActivity,
                                    ContextCompat.getMainExecutor(context),
                                    object : BiometricPrompt.AuthenticationCallback() {
                                        // onAuthenticationFailed is not overridden, so a rejected
                                        // match leaves the prompt open and the attempt running
                                        // until a success or an error.
                                        override fun onAuthenticationSucceeded(
                                            result: BiometricPrompt.AuthenticationResult,
                                        ) {
                                            attempts.finish(attempt, UnlockMethod.BIOMETRIC, EuroUnlockResult.Unlocked)
                                        }

                                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                            // Example: ERROR_LOCKOUT after too many tries switches
                                            // to the credential. ERROR_USER_CANCELED is not in the
                                            // set, so it finishes as Cancelled.
                                            if (biometricWantsCredential(errorCode)) {
                                                fallback()
                                            } else {
                                                attempts.finish(
                                                    attempt,
                                                    UnlockMethod.BIOMETRIC,
                                                    EuroUnlockResult.Cancelled,
                                                )
                                            }
                                        }
                                    },
                                )
                            // Stored before authenticate, so an ON_STOP arriving while the prompt
                            // is up can cancel it.
                            activePrompt[0] = prompt
                            prompt.authenticate(info)
                        } catch (_: RuntimeException) {
                            // Failing to build or show the prompt is handled like an error that
                            // asks for the credential.
                            fallback()
                        }
                    }
                    // Waits on the tracker for this attempt's result; a caller that stopped being
                    // current in the meantime gets Cancelled instead.
                    val result = attempts.await(attempt)
                    if (currentIsCurrent.value()) {
                        result
                    } else {
                        EuroUnlockResult.Cancelled
                    }
                } finally {
                    // Runs on every exit, including coroutine cancellation, so no prompt outlives
                    // the call and the tracker gets the attempt back.
                    activePrompt[0]?.cancelAuthentication()
                    activePrompt[0] = null
                    attempts.release(attempt)
                }
            }
        }
    }
}

/**
 * Sets FLAG_SECURE on the window hosting this composable while it stays composed, keeping its
 * contents out of screenshots and non-secure displays.
 */
@Composable
internal fun SecurePapersWindow() {
    val context = LocalContext.current
    val view = LocalView.current
    // Inside a Compose dialog, the view's parent gives the dialog's own window, which has to be
    // flagged on its own. Otherwise the activity's window is used, and if neither exists nothing
    // changes.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val window = dialogWindow ?: context.papersActivity()?.window
    // FLAG_SECURE is cleared on dispose only if this effect was the one to set it.
    DisposableEffect(window) {
        // previous is true only when FLAG_SECURE was already set; a null window yields false, and
        // the add and clear calls are then skipped.
        val previous =
            window?.attributes?.let {
                (it.flags and WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE
            } == true
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            if (!previous) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Shows [content] only after device authentication while the papers lock is
 * enabled, and locks it again when the app is paused.
 */
@Composable
internal fun PapersLock(
    section: String,
    onPause: () -> Unit,
    lockedHeader: @Composable () -> Unit,
    content: @Composable (protected: Boolean, lockThisScreen: (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val enabled = rememberPapersLockEnabled()
    val account = LocalAccountRecords.current
    val frame = LocalFrameScope.current
    // Keying on the account and the frame generation drops all state remembered below, including
    // authorization and the attempt tracker, so changing either starts locked and prompts again.
    key(account, frame?.generation) {
        val reason = stringResource(R.string.papers_unlock_reason, section)
        // A frame that is no longer current turns any result into Cancelled; with no frame, the
        // caller always counts as current.
        val authenticate = rememberPapersAuthentication(reason) { frame?.isCurrent() ?: true }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val scope = rememberCoroutineScope()
        val haptics = LocalHapticFeedback.current
        val currentOnPause = rememberUpdatedState(onPause)
        val currentEnabled = rememberUpdatedState(enabled)
        // unlocked mirrors whether the screen is resumed, starting from the current lifecycle
        // state. authorized records an accepted authentication.
        val unlocked = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        val authorized = remember { mutableStateOf(false) }
        // opening blocks a second request while one is running; failed drives the error message.
        val opening = remember { mutableStateOf(false) }
        val failed = remember { mutableStateOf(false) }

        suspend fun unlock(withCode: Boolean = false) {
            // Does nothing when the lock is off or a request is already running.
            if (!enabled || opening.value) return
            opening.value = true
            failed.value = false
            try {
                val result = authenticate(withCode)
                // Any result but Cancelled opens the content, so Unavailable (no secure lock
                // screen) lets the user in, but only Unlocked triggers haptic feedback. Cancelled
                // sets failed.
                authorized.value = result != EuroUnlockResult.Cancelled
                failed.value = !authorized.value
                if (result == EuroUnlockResult.Unlocked) {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
            } finally {
                // Reset in finally, so an exception or cancellation still brings the buttons back.
                opening.value = false
            }
        }

        SecurePapersWindow()
        DisposableEffect(lifecycle) {
            val observer =
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> unlocked.value = true
                        Lifecycle.Event.ON_PAUSE -> {
                            unlocked.value = false
                            // currentEnabled is read through rememberUpdatedState because the
                            // observer is registered once per lifecycle. onPause fires only when
                            // an open session is actually being closed.
                            if (currentEnabled.value && authorized.value) {
                                authorized.value = false
                                currentOnPause.value()
                            }
                        }
                        // Clears authorization without conditions, covering a result that lands
                        // between pause and stop and a pause that happened while the lock was off.
                        Lifecycle.Event.ON_STOP -> authorized.value = false
                        else -> Unit
                    }
                }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        LaunchedEffect(Unit) {
            // Waits for the first RESUMED state and prompts once. Later resumes don't rerun it, so
            // after a pause the user unlocks from the buttons.
            lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            unlock()
        }
        // With the lock off, content shows with protected = false. With it on, the screen must be
        // both resumed and authorized, so a paused screen hides the content before ON_STOP
        // arrives.
        if (!enabled || (unlocked.value && authorized.value)) {
            content(enabled) { lock ->
                // Turning the lock on from inside keeps this session open while resumed.
                authorized.value = lock && unlocked.value
                // Example: lock(false) clears authorization, but the write flips enabled to false
                // through the preference listener, so the content stays visible without the lock.
                context.papersPrivacyPreferences().edit().putBoolean(LOCK_KEY, lock).apply()
            }
        } else {
            lockedHeader()
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                PaperCard {
                    Icon(painterResource(R.drawable.papers_journal_lock), null, tint = InUCarPalette.gold)
                    Text(
                        stringResource(R.string.papers_under_lock),
                        style = InUCarType.heading,
                    )
                    if (failed.value) {
                        InUCarState(
                            kind = InUCarStateKind.Error,
                            message = stringResource(R.string.papers_unlock_failed),
                        )
                    }
                    // While a request runs, the loading state replaces the buttons; together with
                    // the opening check, this stops taps from stacking requests.
                    if (opening.value) {
                        InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
                    } else {
                        InUCarButton(
                            text = stringResource(R.string.papers_unlock),
                            onClick = {
                                scope.launch { unlock() }
                            },
                        )
                        // Passes withCode = true, which skips biometrics and goes straight to the
                        // device credential screen.
                        InUCarButton(
                            text = stringResource(R.string.papers_unlock_code),
                            onClick = {
                                scope.launch { unlock(withCode = true) }
                            },
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Whether biometrics are enrolled and the respective system prompt can be
 * shown.
 */
internal fun papersBiometricsAvailable(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK,
    ) == BiometricManager.BIOMETRIC_SUCCESS

/**
 * Whether a biometric error should fall back to the device credential.
 */
internal fun biometricWantsCredential(errorCode: Int): Boolean = errorCode in credentialFallbackErrors
