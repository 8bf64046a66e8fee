/*
 * Lets a studio account pick where its data is stored, and during onboarding follows that choice
 * with a company form. StudioStorageOnboarding shows StudioStorageScreen as step one and switches
 * to the company form as step two once a save returns a recognised storage. StudioStorageScreen
 * keeps the current storage, the pending choice, the consent flag and the saving and error flags
 * as Compose state. Its choose function saves through the first available path: the changeStorage
 * lambda, then StudioBookWiring when a frame scope exists, then StudioStorageApi.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.wiring.StudioBookWiring

/**
 * Two-step onboarding: storage choice first, then companyForm; changeStorage is passed through to
 * the storage screen unchanged.
 */
@Composable
fun StudioStorageOnboarding(
    studio: StudioAccount,
    accessToken: suspend () -> String?,
    companyName: String,
    onSaved: (StudioAccount) -> Unit,
    onFinish: () -> Unit,
    prepareLocalCopy: suspend () -> Boolean,
    prepareServerCopy: suspend () -> Boolean,
    changeStorage: (suspend (StudioStorage?, StudioStorage, Boolean) -> StudioAccount)? = null,
    companyForm: @Composable () -> Unit,
) {
    // Saveable, so the step survives configuration changes and the user is not sent back to the
    // storage choice.
    var companyStep by rememberSaveable { mutableStateOf(false) }
    if (!companyStep) {
        StudioStorageScreen(
            studio = studio,
            accessToken = accessToken,
            onSaved = { saved ->
                if (StudioStorage.from(saved.storage) != null) companyStep = true
                onSaved(saved)
            },
            prepareLocalCopy = prepareLocalCopy,
            prepareServerCopy = prepareServerCopy,
            onboarding = true,
            changeStorage = changeStorage,
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.l),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(text = stringResource(R.string.swb_step_two), modifier = Modifier.weight(1f))
                // Both labels call onFinish; only the text changes, to skip while companyName is
                // blank and to done otherwise.
                InUCarButton(
                    text = stringResource(if (companyName.isBlank()) R.string.swb_skip else R.string.swb_done),
                    onClick = onFinish,
                    style = InUCarButtonStyle.Text,
                )
            }
            // The weight gives the form all space left below the header row.
            Box(Modifier.weight(1f)) { companyForm() }
        }
    }
}

/**
 * In onboarding mode the user picks a pending option and confirms it; otherwise the single button
 * toggles between Server and Device.
 */
@Composable
fun StudioStorageScreen(
    studio: StudioAccount,
    accessToken: suspend () -> String?,
    onSaved: (StudioAccount) -> Unit,
    prepareLocalCopy: suspend () -> Boolean,
    prepareServerCopy: suspend () -> Boolean,
    onboarding: Boolean = false,
    changeStorage: (suspend (StudioStorage?, StudioStorage, Boolean) -> StudioAccount)? = null,
) {
    val wiringScope = LocalFrameScope.current
    // Rebuilt only when the accessToken lambda changes, so the client is not recreated on every
    // recomposition.
    val api = remember(accessToken) { StudioStorageApi(StudioHttp(accessToken), true) }
    val scope = rememberCoroutineScope()
    // The launched save reads these holders when it runs, so it calls the newest callbacks rather
    // than those captured when choose was called.
    val savedCallback = rememberUpdatedState(onSaved)
    val changeCallback = rememberUpdatedState(changeStorage)
    val preparedLocalCopy = rememberUpdatedState(prepareLocalCopy)
    val preparedServerCopy = rememberUpdatedState(prepareServerCopy)
    // Keyed on studio.storage: it resets when the parent passes a different storage, and between
    // those resets it holds what the last save returned.
    val current = remember(studio.storage) { mutableStateOf(StudioStorage.from(studio.storage)) }
    val pending = rememberSaveable { mutableStateOf<StudioStorage?>(null) }
    val migrationConsent = rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable: it is reset after recreation, when the coroutine scope that
    // was saving is also gone.
    val saving = remember { mutableStateOf(false) }
    val saveFailed = rememberSaveable { mutableStateOf(false) }
    val confirmDevice = rememberSaveable { mutableStateOf(false) }
    // Outside onboarding the target is the opposite of the current storage, and a null current
    // storage counts as not Server. For example, current Device or null gives Server, and current
    // Server gives Device.
    val target = if (onboarding) pending.value
    else if (current.value == StudioStorage.Server) StudioStorage.Device else StudioStorage.Server

    // Single entry point for saving; both the main button and the confirmation dialog call it.
    fun choose(selected: StudioStorage) {
        val currentStorage = current.value
        // Returns without saving while a save is running, when canChooseStorage refuses the choice
        // for the current consent, or when nothing would change (current Device, selected Device).
        if (saving.value || !canChooseStorage(selected, migrationConsent.value) || selected == currentStorage) return
        // Set before launch so a second tap in the same frame hits the saving guard.
        saving.value = true; saveFailed.value = false
        scope.launch {
            try {
                val change = changeCallback.value
                // The save path is picked by priority: the injected lambda first, then
                // StudioBookWiring when LocalFrameScope gives a scope, then the HTTP API with the
                // two prepare-copy callbacks. Cancellation is rethrown so the scope can stop; any
                // other exception only shows the error.
                val saved = if (change != null) change(currentStorage, selected, migrationConsent.value)
                    else if (wiringScope != null) StudioBookWiring.changeStorage(wiringScope, currentStorage, selected, migrationConsent.value)
                    else api.save(
                        currentStorage,
                        selected,
                        migrationConsent.value,
                        preparedServerCopy.value,
                        preparedLocalCopy.value,
                    )
                // Consent is cleared after each save, so a later switch needs it to be given
                // again.
                current.value = StudioStorage.from(saved.storage); migrationConsent.value = false; savedCallback.value(saved)
            } catch (partial: StudioStorageChanged) {
                // StudioStorageChanged carries an account even though the error is shown: its
                // storage is adopted and reported upward so the UI matches what it reports.
                current.value = StudioStorage.from(partial.studio.storage); migrationConsent.value = false; saveFailed.value = true; savedCallback.value(partial.studio)
            } catch (cancellation: CancellationException) { throw cancellation
            } catch (_: Exception) { saveFailed.value = true } finally { saving.value = false }
        }
    }

    StudioPanel {
        // Outside onboarding the heading names the current storage.
        if (!onboarding) Text(stringResource(R.string.swb_storage_current, stringResource(studioStorageLabel(current.value))), style = InUCarType.heading)
        if (onboarding) {
            Text(stringResource(R.string.swb_step_one), color = InUCarPalette.secondaryText, style = InUCarType.stamp)
            Text(stringResource(R.string.swb_storage_choose), color = InUCarPalette.gold, style = InUCarType.title)
            Text(stringResource(R.string.swb_storage_intro), color = InUCarPalette.secondaryText, style = InUCarType.support)
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // One selectable card per enum entry, in declaration order, inside a
                // selectableGroup so accessibility treats them as one radio set.
                StudioStorage.entries.forEach { option ->
                    val device = option == StudioStorage.Device; val selected = pending.value == option; val shape = RoundedCornerShape(InUCarRadius.card)
                    // Tapping a card only sets pending; nothing is saved until Continue. The gold
                    // border marks the selected card, and the cards are disabled while saving.
                    InUCarCard(Modifier.fillMaxWidth().clip(shape).border(1.dp, if (selected) InUCarPalette.gold else InUCarPalette.border, shape).selectable(selected, enabled = !saving.value, role = Role.RadioButton) { pending.value = option }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
                            // The RadioButton's onClick is null so the whole card handles the tap.
                            RadioButton(selected = selected, onClick = null, enabled = !saving.value); Text(studioBranded(stringResource(if (device) R.string.swb_storage_device else R.string.swb_storage_server)), style = InUCarType.heading)
                        }
                        Text(stringResource(if (device) R.string.swb_storage_device_info else R.string.swb_storage_server_info), color = InUCarPalette.secondaryText, style = InUCarType.support)
                    }
                }
            }
        } else Text(stringResource(if (target == StudioStorage.Server) R.string.swb_storage_switch_server_info else R.string.swb_storage_leave_server))
        // The consent row appears in onboarding and when moving to Server, not when leaving it.
        // The row is toggleable and the Checkbox has no handler, so a tap anywhere on the row
        // flips consent.
        if (onboarding || target == StudioStorage.Server) Row(Modifier.fillMaxWidth().toggleable(value = migrationConsent.value, enabled = !saving.value, role = Role.Checkbox) { migrationConsent.value = it }.padding(vertical = InUCarSpacing.s), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = migrationConsent.value, onCheckedChange = null, enabled = !saving.value); Text(stringResource(R.string.swb_storage_consent)) }
        InUCarCard(Modifier.fillMaxWidth()) { }
        if (saveFailed.value) InUCarState(InUCarStateKind.Error, stringResource(R.string.swb_storage_error))
        // Outside onboarding, a storage that StudioStorage.from cannot parse makes the screen
        // invalid. The button is enabled only when nothing is saving, the screen is valid, target
        // is non-null and differs from current, and canChooseStorage passes. In onboarding a null
        // pending keeps it disabled until an option is picked.
        val invalid = !onboarding && current.value == null
        // Moving from the server to the device asks for confirmation first
        InUCarButton(text = stringResource(if (saving.value) R.string.swb_saving else if (onboarding) R.string.swb_continue else if (target == StudioStorage.Server) R.string.swb_store_server else R.string.swb_store_device), onClick = { if (current.value == StudioStorage.Server && target == StudioStorage.Device) confirmDevice.value = true else if (target != null) choose(target) }, enabled = !saving.value && !invalid && target != current.value && target != null && canChooseStorage(target, migrationConsent.value))
    }
    // The flag is saveable, so the dialog returns after recreation. Confirming closes it and saves
    // Device directly; dismissing or cancelling only closes it.
    if (confirmDevice.value) AlertDialog(
        onDismissRequest = { confirmDevice.value = false },
        confirmButton = { InUCarButton(text = stringResource(R.string.swb_store_device), onClick = { confirmDevice.value = false; choose(StudioStorage.Device) }, style = InUCarButtonStyle.Text) },
        dismissButton = { InUCarButton(text = stringResource(R.string.swb_cancel), onClick = { confirmDevice.value = false }, style = InUCarButtonStyle.Text) },
    )
}
