/*
 * Shows a profile language picker that marks the language of the current configuration and, when
 * another one is tapped, decides whether to switch at once or ask first. A tap loads the account's
 * stored try-on operation on the IO dispatcher, turns it into a message with languageTryOnWarning,
 * and merges that with whether any tab has unsaved work through languageChangeWarning. With no
 * message, applyLanguage runs right away; otherwise the choice and message are kept and a
 * confirmation dialog calls applyLanguage. The frame scope's isCurrent check runs before and after
 * the background load.
 */
package ru.rennono.inucar.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.tryon.tryOnOperationStore
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.WiringScope

@Composable
internal fun ProfileLanguageScreen(accountId: String?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // The selection comes from the live configuration, not from pending, so the radio stays on the
    // applied language until a change actually takes effect.
    val currentLanguage = AppLanguage.forConfiguration(LocalConfiguration.current)
    val context = LocalContext.current
    val model = LocalFrameScope.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // pending and warning use rememberSaveable so an open confirmation survives recreation;
    // checking uses plain remember because the coroutine it guards does not survive.
    var pending by rememberSaveable { mutableStateOf<AppLanguage?>(null) }
    var warning by rememberSaveable { mutableStateOf<Int?>(null) }
    var checking by remember { mutableStateOf(false) }
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start
        ) {
            InUCarButton(stringResource(R.string.back), onBack, style = InUCarButtonStyle.Text)
            Text(stringResource(R.string.profil_language), style = InUCarType.title, modifier = Modifier.semantics { heading() })
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    AppLanguage.entries.forEachIndexed { index, option ->
                        if (index > 0) ProfileMenuDivider()
                        val selected = option == currentLanguage
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = InUCarLayout.primaryTarget).selectable(
                                selected = selected,
                                enabled = !checking,
                                role = Role.RadioButton,
                                onClick = {
                                    if (option != currentLanguage && !checking) {
                                        // A present scope that is no longer current ignores the
                                        // tap; a null scope lets it through.
                                        if (model?.isCurrent() == false) return@selectable
                                        // Every row and radio reads !checking for enabled, so a
                                        // second tap cannot start a parallel check while the load
                                        // runs.
                                        checking = true
                                        scope.launch {
                                            // The finally block clears checking on success, early
                                            // return, exception or cancellation, so the rows never
                                            // stay disabled.
                                            try {
                                                val jobWarning = withContext(Dispatchers.IO) {
                                                    languageTryOnWarning {
                                                        // Yields null without an account id or stored
                                                        // operation, true when the stored operation has a
                                                        // jobId, false when it has none.
                                                        accountId?.let { id -> tryOnOperationStore(context).load(id)?.let { it.jobId != null } }
                                                    }
                                                }
                                                // The scope may have stopped being current during
                                                // the suspended load, so it is checked again before
                                                // anything is applied or shown.
                                                if (model?.isCurrent() == false) return@launch
                                                val target = model?.model
                                                val next = languageChangeWarning(jobWarning, target?.tabsWithUnsavedWork().orEmpty().isNotEmpty())
                                                // applyLanguage takes a nullable receiver, so a null
                                                // scope still changes the language, just without
                                                // setting a navigation locale.
                                                if (next == null) model.applyLanguage(haptic, option) else {
                                                    warning = next
                                                    pending = option
                                                }
                                            } finally { checking = false }
                                        }
                                    }
                                }
                            ).padding(vertical = InUCarSpacing.s), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(stringResource(option.title), style = InUCarType.heading, modifier = Modifier.weight(1f))
                            // onClick is null so the whole row's selectable handles taps as a
                            // single target.
                            RadioButton(selected = selected, onClick = null, enabled = !checking)
                        }
                    }
                }
            }
            Text(stringResource(R.string.profil_language_system_note), style = InUCarType.support, color = InUCarPalette.secondaryText)
        }
    }
    val selectedLanguage = pending
    val message = warning
    // Both values must be set; dismissing clears only pending, which is enough to hide the dialog
    // while warning keeps its last value.
    if (selectedLanguage != null && message != null) {
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { InUCarButton(stringResource(R.string.profil_language_change), { pending = null; model.applyLanguage(haptic, selectedLanguage) }, style = InUCarButtonStyle.Text) },
            dismissButton = { InUCarButton(stringResource(R.string.cancel), { pending = null }, style = InUCarButtonStyle.Text) },
            title = { Text(stringResource(R.string.profil_language)) },
            text = { Text(stringResource(message)) },
            shape = RoundedCornerShape(InUCarRadius.large),
            containerColor = InUCarPalette.elevated
        )
    }
}

/**
 * Sets the navigation locale and plays the confirm haptic before language.apply(), and repeats the
 * isCurrent guard because the dialog can confirm after the screen lost focus.
 */
private fun WiringScope?.applyLanguage(haptic: HapticFeedback, language: AppLanguage) {
    if (this != null && !isCurrent()) return
    this?.model?.setNavigationLocale(language.tag)
    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    language.apply()
}

/**
 * Maps the loader's answer to a message: true gives the processing warning, false the unsigned
 * warning, null no warning, so a missing account or operation never blocks the change.
 */
fun languageTryOnWarning(hasAcceptedJob: () -> Boolean?): Int? = try {
    when (hasAcceptedJob()) {
        true -> R.string.profil_language_processing
        false -> R.string.profil_language_unsigned
        null -> null
    }
} catch (e: CancellationException) {
    // Coroutine cancellation is rethrown so a cancelled load is not reported as a failed one.
    throw e
} catch (_: Exception) {
    // Any other failure while loading is treated as the unsigned case, so the user is still asked
    // before switching.
    R.string.profil_language_unsigned
}

/**
 * Adds unsaved edits to the try-on result, e.g. (processing, true) gives processing_with_edits,
 * (null, true) gives unsaved_edits, (unsigned, true) stays unsigned, and (x, false) returns x
 * unchanged, including null, which means apply without asking.
 */
fun languageChangeWarning(tryOnWarning: Int?, unsavedInput: Boolean): Int? = when {
    !unsavedInput -> tryOnWarning
    tryOnWarning == R.string.profil_language_unsigned -> tryOnWarning
    tryOnWarning == R.string.profil_language_processing -> R.string.profil_language_processing_with_edits
    else -> R.string.profil_language_unsaved_edits
}
