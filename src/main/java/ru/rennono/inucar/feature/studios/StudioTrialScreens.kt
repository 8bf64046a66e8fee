/*
 * Renders the studio trial flow: a card that either invites a studio to apply or summarizes a sent
 * application, the application form, and the status screen shown after sending. The form only
 * reads StudioTrialState. It reports each edit through onUpdateDraft, together with the field
 * being changed (null for the tariff), and reports submission through onSubmit. Two effects drive
 * feedback on the form: one vibrates when a visible failure first appears, and the other scrolls
 * to the first field with an error, or else to the failure card, and may focus that field. The
 * card and the status screen share studioTrialSubtitle, and the received step takes its time text
 * from studioTrialMoment, which is pure because the current instant, zone and language are passed
 * in.
 */
package ru.rennono.inucar.feature.studios

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import java.time.Instant
import java.time.ZoneId

private const val STUDIO_PRIVACY_URL = "https://studio.example/privacy/"
/**
 * Used both by the support button in the form's failure card and by the message tile on the status
 * screen.
 */
private const val STUDIO_SUPPORT_URL = "https://t.me/studio_support_example"

/**
 * With no record, invites the user to apply and opens the tariff page. With a record, repeats the
 * header block of the status screen (sent stamp, studio name, subtitle) and opens that screen.
 */
@Composable
fun StudioJoinCard(record: StudioTrialRecord?, open: (StudioPage) -> Unit) {
    StudioInfoCard {
        if (record == null) {
            StudioHeading(R.string.studios_join_title)
            StudioSecondaryText(R.string.studios_join_caption)
            InUCarButton(stringResource(R.string.studios_join_add), onClick = { open(StudioPage.Tariffs) })
        } else {
            Text(
                stringResource(R.string.studios_trial_sent),
                color = InUCarPalette.gold,
                style = InUCarType.stamp,
            )
            Text(record.studioName, style = InUCarType.title)
            Text(studioTrialSubtitle(record), color = InUCarPalette.secondaryText)
            InUCarButton(stringResource(R.string.studios_trial_status), onClick = { open(StudioPage.TrialStatus) })
        }
    }
}

/**
 * Stateless form: all draft changes go through onUpdateDraft and all sending through onSubmit, so
 * the caller owns validation, errors and the sending and pending flags.
 */
@Composable
fun StudioTrialFormScreen(
    state: StudioTrialState,
    canSubmit: Boolean,
    onBack: () -> Unit,
    modifier: Modifier,
    onUpdateDraft: (TrialField?, (StudioTrialDraft) -> StudioTrialDraft) -> Unit,
    onSubmit: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val haptic = LocalHapticFeedback.current
    val draft = state.draft
    // Gates only the automatic focus move in the error effect. The send button ignores pending,
    // and the fields ignore both sending and pending.
    val isEnabled = canSubmit && !state.sending && !state.pending
    // Holds one requester per TrialField entry, Consent included, kept across recompositions, so
    // getValue never misses a key. Only the text fields attach theirs to a node.
    val fieldRequesters = remember { TrialField.entries.associateWith { FocusRequester() } }
    // Each requester is attached to a field's column, so the error effect can scroll that field on
    // screen.
    val fieldCoordinates = remember { TrialField.entries.associateWith { BringIntoViewRequester() } }
    val failureCoordinates = remember { BringIntoViewRequester() }
    // Used as a key of the error effect so every press of send re-runs scroll and focus. Without
    // it, a second press that yields the same error map and failure would not restart the effect.
    val submitCount = remember { mutableStateOf(0) }
    // ContactRequired never reaches the failure card, so it neither vibrates nor scrolls to the
    // card.
    val visibleFailure = state.failure?.takeIf { it != TrialFailure.ContactRequired }
    val hasFailure = visibleFailure != null
    // Starts at the first value of hasFailure, so a failure already present when the screen opens
    // does not vibrate.
    val previousFailure = remember { mutableStateOf(hasFailure) }
    // Restarts only when hasFailure flips and vibrates only on the false-to-true change. For
    // example, going from Offline to another visible failure keeps hasFailure true and stays
    // silent.
    LaunchedEffect(hasFailure) {
        if (hasFailure && !previousFailure.value) {
            haptic.performHapticFeedback(HapticFeedbackType.Reject)
        }
        previousFailure.value = hasFailure
    }
    LaunchedEffect(state.errors, visibleFailure, submitCount.value) {
        // While loading, the form content is not composed and the requesters are not attached, so
        // there is nothing to scroll to or focus.
        if (!state.ready) return@LaunchedEffect
        // Picks the first error in TrialField declaration order, not in the order the fields
        // appear on screen.
        val firstError = TrialField.entries.firstOrNull { it in state.errors }
        if (firstError == null) {
            // With no field errors, scrolls to the failure card, but only when one is shown.
            if (hasFailure) failureCoordinates.bringIntoView()
            return@LaunchedEffect
        }
        fieldCoordinates.getValue(firstError).bringIntoView()
        // The Consent requester is never attached to a node, so only text fields are focused.
        // Focus is also skipped while sending or pending.
        if (firstError != TrialField.Consent && isEnabled) {
            fieldRequesters.getValue(firstError).requestFocus()
        }
    }
    StudioPageLayout(
        title = R.string.studios_trial_form,
        onBack = onBack,
        modifier = modifier,
        footer = {
            InUCarButton(
                text = stringResource(if (state.sending) R.string.studios_sending else R.string.studios_trial_send),
                onClick = {
                    focusManager.clearFocus()
                    onSubmit()
                    submitCount.value += 1
                },
                modifier = Modifier.semantics {
                    // Announces the label change to the sending text without moving accessibility
                    // focus.
                    liveRegion = LiveRegionMode.Polite
                },
                enabled = canSubmit && !state.sending,
                icon = if (state.sending) {
                    { CircularProgressIndicator(Modifier.size(16.dp)) }
                } else null,
            )
        },
    ) {
        // Shows only the loading indicator and returns, leaving the footer button in place.
        if (!state.ready) {
            StudioLoading(R.string.loading)
            return@StudioPageLayout
        }
        StudioSecondaryText(R.string.studios_trial_intro)
        // Sets the on-screen order of the text fields and their labels. This order also drives the
        // Next chain, ending with Done on the last entry.
        val fields = listOf(
            TrialField.StudioName to R.string.studios_name_filter,
            TrialField.City to R.string.studios_trial_city,
            TrialField.Name to R.string.studios_trial_name,
            TrialField.Contact to R.string.studios_trial_contact,
            TrialField.Email to R.string.studios_trial_email,
        )
        fields.forEachIndexed { index, (field, label) ->
            val value = when (field) {
                TrialField.StudioName -> draft.studioName
                TrialField.City -> draft.city
                TrialField.Name -> draft.name
                TrialField.Contact -> draft.contact
                TrialField.Email -> draft.email
                // Consent is not in fields, so this branch is never reached; it keeps the when
                // exhaustive.
                TrialField.Consent -> error("Consent is not a text field")
            }
            val requiredError = state.errors[field]
            val isEmail = field == TrialField.Email
            // Holds the resolved error text for whichever field this is, not only Email, and feeds
            // the field's error semantics.
            val emailError = requiredError?.let { stringResource(it) }
            // Empty past the last entry. For example, Email at index 4 looks up index 5, gets null
            // and so gets ImeAction.Done.
            val nextField = fields.getOrNull(index + 1)?.first
            val labelText = stringResource(label)
            // The error text wins. Email without an error shows its note, and other fields without
            // an error show no supporting text.
            val description = requiredError ?: if (isEmail) R.string.studios_trial_email_note else null
            Column(
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(fieldCoordinates.getValue(field)),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // Hidden from accessibility because the text field's contentDescription carries
                // the same label, so it is not read twice.
                Text(
                    labelText,
                    modifier = Modifier.semantics { hideFromAccessibility() },
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
                OutlinedTextField(
                    value = value,
                    onValueChange = { text -> onUpdateDraft(field) { item -> item.withText(field, text) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldRequesters.getValue(field))
                        .semantics {
                            contentDescription = labelText
                            if (isEmail) contentType = ContentType.EmailAddress
                            if (emailError != null) error(emailError)
                        },
                    enabled = canSubmit,
                    textStyle = InUCarType.body,
                    placeholder = if (field == TrialField.Contact) {
                        { Text("@username") }
                    } else null,
                    singleLine = true,
                    isError = requiredError != null,
                    supportingText = description?.let {
                        {
                            // Only error text becomes a polite live region, so new errors are
                            // announced while the email note is not.
                            Text(
                                stringResource(it),
                                modifier = if (emailError == null) Modifier else {
                                    Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                                },
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = when (field) {
                            // Sentence case for the studio name and word case for city and person
                            // names. Contact and email get no capitalization.
                            TrialField.StudioName -> KeyboardCapitalization.Sentences
                            TrialField.City, TrialField.Name -> KeyboardCapitalization.Words
                            else -> KeyboardCapitalization.None
                        },
                        autoCorrectEnabled = field == TrialField.City,
                        keyboardType = if (isEmail) KeyboardType.Email else KeyboardType.Text,
                        imeAction = if (nextField == null) ImeAction.Done else ImeAction.Next,
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            nextField?.let { fieldRequesters.getValue(it).requestFocus() }
                        },
                        onDone = { focusManager.clearFocus() },
                    ),
                )
            }
        }
        // Reselecting the current tariff does nothing: no haptic and no draft update. A real
        // change is sent with a null field.
        StudioTrialTariffPicker(
            selection = draft.tariff,
            enabled = canSubmit,
            onSelect = { value ->
                if (value != draft.tariff) {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    onUpdateDraft(null) { item -> item.copy(tariff = value) }
                }
            },
        )
        // Registered with the Consent scroll requester, so a consent error can scroll here even
        // though nothing is focused.
        Column(
            modifier = Modifier.bringIntoViewRequester(fieldCoordinates.getValue(TrialField.Consent)),
        ) {
            val consentError = state.errors[TrialField.Consent]?.let { stringResource(it) }
            // The whole row is one toggle with a checkbox role. The Checkbox below has a null
            // onCheckedChange, so only the row handles taps and accessibility reads a single
            // control.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = draft.consent,
                        enabled = canSubmit,
                        role = Role.Checkbox,
                        onValueChange = { value -> onUpdateDraft(TrialField.Consent) { it.copy(consent = value) } },
                    )
                    .semantics { consentError?.let { error(it) } }
                    .padding(vertical = InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                Checkbox(checked = draft.consent, onCheckedChange = null, enabled = canSubmit)
                Text(stringResource(R.string.studios_trial_consent), Modifier.weight(1f))
            }
            // Shows the consent error below the row and announces it when it appears.
            consentError?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            StudioLinkButton(R.string.studios_trial_privacy, Uri.parse(STUDIO_PRIVACY_URL))
        }
        // This column carries the requester that the error effect scrolls to when there are
        // failures but no field errors.
        visibleFailure?.let { failure ->
            Column(
                modifier = Modifier.bringIntoViewRequester(failureCoordinates),
            ) {
                StudioInfoCard {
                    // Offline gets its own state kind; every other visible failure is shown as an
                    // error.
                    InUCarState(
                        if (failure == TrialFailure.Offline) InUCarStateKind.Offline else InUCarStateKind.Error,
                        stringResource(failure.message),
                    )
                    StudioLinkButton(R.string.studios_trial_telegram, Uri.parse(STUDIO_SUPPORT_URL))
                }
            }
        }
    }
}

/**
 * Lays the tariffs out as equal-width buttons, in one row when they fit and otherwise one per
 * line. Selection is shown through button style and selected semantics.
 */
@Composable
private fun StudioTrialTariffPicker(
    selection: StudioTariff,
    enabled: Boolean,
    onSelect: (StudioTariff) -> Unit,
) {
    val fieldLabel = stringResource(R.string.studios_trial_try_tariff)
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(
            fieldLabel,
            modifier = Modifier.semantics { hideFromAccessibility() },
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .semantics { contentDescription = fieldLabel },
        ) {
            val options = StudioTariff.entries
            // Resolved in entries order, so labels[index] matches options[index] below.
            val labels = options.map { stringResource(it.title) }
            val density = LocalDensity.current
            val textMeasurer = rememberTextMeasurer()
            // Measures each label on one line in the heading style and converts it to dp, so the
            // widest label sets the width used for every button.
            val widestLabel = labels.maxOf { label ->
                val result = textMeasurer.measure(label, style = InUCarType.heading, maxLines = 1)
                with(density) { result.size.width.toDp() }
            }
            // Adds horizontal space on both sides of the widest label. For instance, with a widest
            // label of 80dp, l of 16dp, xs of 8dp and three tariffs, one row needs 3×112 + 2×8 =
            // 352dp.
            val buttonWidth = widestLabel + InUCarSpacing.l * 2
            val gap = InUCarSpacing.xs
            // One row only when every button fits at the widest label's width.
            val horizontal = density.fontScale < InUCarLayout.verticalFontScale &&
                maxWidth >= buttonWidth * options.size + gap * (options.size - 1)
            // A font scale at or above verticalFontScale forces one button per line whatever the
            // width. With one item per row, weight(1f) makes each button span the full width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap),
                maxItemsInEachRow = if (horizontal) options.size else 1,
            ) {
                options.forEachIndexed { index, value ->
                    val selected = value == selection
                    InUCarButton(
                        text = labels[index],
                        onClick = { onSelect(value) },
                        style = if (selected) InUCarButtonStyle.Primary else InUCarButtonStyle.Secondary,
                        enabled = enabled,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { this.selected = selected },
                    )
                }
            }
        }
    }
}

/**
 * Shows progress for a submitted trial. With no record, it shows only an empty state whose button
 * calls onAnother.
 */
@Composable
fun StudioTrialStatusScreen(
    record: StudioTrialRecord?,
    onInside: () -> Unit,
    onAnother: () -> Unit,
    onOpenTryOn: (() -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    StudioPageLayout(R.string.studios_trial_status, onBack, modifier) {
        if (record == null) {
            StudioInfoCard {
                InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.studios_status_empty),
                    message = stringResource(R.string.studios_status_empty_caption),
                )
                InUCarButton(stringResource(R.string.studios_join_add), onClick = onAnother)
            }
            return@StudioPageLayout
        }
        StudioInfoCard {
            Text(stringResource(R.string.studios_trial_sent), color = InUCarPalette.gold, style = InUCarType.stamp)
            Text(record.studioName, style = InUCarType.title)
            Text(studioTrialSubtitle(record), color = InUCarPalette.secondaryText)
        }
        StudioInfoCard {
            // Only the received step is marked done, with its time. The later steps use the
            // default pending state.
            StudioTrialStep(R.string.studios_status_received, trialMoment(record.submittedAt), true)
            StudioTrialStep(R.string.studios_status_contact, stringResource(R.string.studios_status_contact_note))
            StudioTrialStep(R.string.studios_status_activation, stringResource(R.string.studios_status_activation_note))
            StudioTrialStep(R.string.studios_status_catalog, stringResource(R.string.studios_status_catalog_note))
        }
        StudioInfoCard {
            StudioHeading(R.string.studios_status_sign_in)
            // Shows the email if present, otherwise the Telegram handle, otherwise the phone text.
            Text(
                when {
                    record.signInEmail != null -> stringResource(R.string.studios_status_email, record.signInEmail)
                    record.signInTelegram != null -> stringResource(R.string.studios_status_telegram, record.signInTelegram)
                    else -> stringResource(R.string.studios_status_phone)
                },
            )
        }
        StudioHeading(R.string.studios_status_waiting)
        StudioTile(R.string.studios_status_inside, R.string.studios_status_inside_caption, onInside)
        // The try-on tile appears only when the caller passes a callback.
        onOpenTryOn?.let {
            StudioTile(R.string.studios_status_try_on, R.string.studios_status_try_on_caption, it)
        }
        // Read during composition because the tile's click lambda cannot read composition locals.
        val context = LocalContext.current
        StudioTile(R.string.studios_status_message, R.string.studios_status_message_caption) {
            context.openStudioIntent(Intent(Intent.ACTION_VIEW, Uri.parse(STUDIO_SUPPORT_URL)))
        }
        InUCarButton(
            text = stringResource(R.string.studios_status_another),
            onClick = onAnother,
            style = InUCarButtonStyle.Text,
        )
    }
}

/**
 * Merges the row into one accessible item whose state reads as done or pending. The visual mark is
 * hidden so it is not read as well.
 */
@Composable
private fun StudioTrialStep(title: Int, note: String, done: Boolean = false) {
    val status = stringResource(if (done) R.string.studios_status_step_done else R.string.studios_status_step_pending)
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { stateDescription = status },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            stringResource(if (done) R.string.studios_mark_done else R.string.studios_mark_pending),
            modifier = Modifier.semantics { hideFromAccessibility() },
            color = if (done) InUCarPalette.gold else InUCarPalette.secondaryText,
        )
        Column {
            Text(
                stringResource(title),
                color = if (done) InUCarPalette.primaryText else InUCarPalette.secondaryText,
                style = InUCarType.heading,
            )
            Text(note, color = InUCarPalette.secondaryText, style = InUCarType.support)
        }
    }
}

/**
 * An Unknown tariff uses its own text, and any other tariff inserts its title. A blank city
 * returns that text alone; otherwise the city is combined with the text after lowerInitial of the
 * current app language.
 */
@Composable
private fun studioTrialSubtitle(record: StudioTrialRecord): String {
    val mode = if (record.tariff == StudioTariff.Unknown) {
        stringResource(R.string.studios_status_mode_unknown)
    } else {
        stringResource(R.string.studios_status_mode, stringResource(record.tariff.title))
    }
    return if (record.city.isBlank()) mode else {
        stringResource(R.string.studios_status_mode_city, record.city, currentAppLanguage().lowerInitial(mode))
    }
}

/**
 * Supplies the current instant, system zone and app language to studioTrialMoment, then spreads
 * its arguments into the string's format arguments.
 */
@Composable
private fun trialMoment(submittedAt: Long): String {
    val moment = studioTrialMoment(
        submittedAt = Instant.ofEpochMilli(submittedAt),
        now = Instant.now(),
        zone = ZoneId.systemDefault(),
        language = currentAppLanguage(),
    )
    return stringResource(moment.label, *moment.arguments.toTypedArray())
}

/**
 * Chooses a label by comparing calendar dates in the given zone. For example, a submission at
 * 23:50 on one day, checked at 00:10 the next day, gives the yesterday label with time 23:50. A
 * date in an earlier year uses fullDayMonth, and a date later than today also falls to the date
 * branch.
 */
internal fun studioTrialMoment(
    submittedAt: Instant,
    now: Instant,
    zone: ZoneId,
    language: AppLanguage,
): StudioTrialMoment {
    // Both instants are converted in the same zone, so day boundaries follow that zone rather than
    // UTC.
    val submitted = submittedAt.atZone(zone)
    val date = submitted.toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val time = language.hourMinute(submitted.toLocalTime())
    return when (date) {
        today -> StudioTrialMoment(R.string.studios_status_today, listOf(time))
        today.minusDays(1) -> StudioTrialMoment(R.string.studios_status_yesterday, listOf(time))
        else -> {
            val day = when (date.year) {
                today.year -> language.dayMonth(date)
                else -> language.fullDayMonth(date)
            }
            StudioTrialMoment(R.string.studios_status_date, listOf(day, time))
        }
    }
}
