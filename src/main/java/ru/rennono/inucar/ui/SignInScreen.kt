/*
 * Draws the sign-in flow in Compose, picking content from the step in SignInState and routing user
 * actions to InUCarViewModel. The Email and Code steps are handed whole to EmailSignInForm, and
 * the other steps share one scrolling column with a wordmark and an optional error.
 * EmailSignInForm keeps the typed address in a draft held by a view-model-scoped EmailSignInDrafts
 * under an id that survives recreation. It also tracks whether the keyboard was up, so focus
 * returns to the right field. SignInHeading gives both layouts their title block, and SignInFooter
 * pins the form's buttons.
 */
package ru.rennono.inucar.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import ru.rennono.inucar.R
import ru.rennono.inucar.data.EmailCodeFormat
import ru.rennono.inucar.feature.account.rememberTelegramAvailability
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWordmark

@Composable
fun SignInScreen(
    state: SignInState,
    model: InUCarViewModel,
    onClose: () -> Unit = model::dismissSignIn,
    requestId: String? = null,
) {
    // The email and code steps return early because the form builds its own scrolling and footer,
    // which would not fit inside the column below.
    when (state.step) {
        is AuthStep.Email, is AuthStep.Code -> {
            EmailSignInForm(state, model, onClose, requestId)
            return
        }

        else -> {}
    }
    // Read before the column because it decides both the Telegram button on Choose and the reopen
    // option on the Telegram step.
    val telegramAvailable = rememberTelegramAvailability()
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(InUCarSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        InUCarWordmark()
        when (state.step) {
            AuthStep.Choose -> {
                SignInHeading(R.string.sign_in_title, stringResource(R.string.sign_in_description))
                InUCarButton(
                    stringResource(R.string.profil_email_sign_in),
                    model::chooseEmail,
                    enabled = !state.busy,
                )
                // Without Telegram, Choose offers only email and close.
                if (telegramAvailable) {
                    InUCarButton(
                        stringResource(R.string.sign_in_telegram),
                        model::startTelegram,
                        style = InUCarButtonStyle.Secondary,
                        enabled = !state.busy,
                    )
                }
                // Close is never disabled, unlike the two sign-in buttons, so the sheet can be
                // left while a request is busy.
                InUCarButton(stringResource(R.string.profil_close), onClose, style = InUCarButtonStyle.Text)
            }
            AuthStep.PreparingTelegram -> Loading(R.string.profil_telegram_prepare)
            // Passing telegramAvailable as allowReopen means the reopen button shows only when
            // Telegram is available and nothing is busy.
            AuthStep.Telegram -> TelegramSignInStatus(state.busy, model, telegramAvailable)
            is AuthStep.Email, is AuthStep.Code -> Unit
        }
        // Any step drawn here shows the current error under its content.
        state.error?.let { ErrorText(it) }
    }
}

/**
 * Always shows the waiting state; while busy it offers no buttons, and once idle it offers cancel
 * through backFromSignIn plus reopen only when allowReopen is true, which defaults to false.
 */
@Composable
fun TelegramSignInStatus(
    busy: Boolean,
    model: InUCarViewModel,
    allowReopen: Boolean = false,
) {
    InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_telegram_confirm), message = stringResource(R.string.profil_telegram_wait))
    if (!busy) {
        if (allowReopen) InUCarButton(stringResource(R.string.telegram_open), model::reopenTelegram, style = InUCarButtonStyle.Secondary)
        InUCarButton(stringResource(R.string.cancel), model::backFromSignIn, style = InUCarButtonStyle.Text)
    }
}

@Composable
private fun EmailSignInForm(
    state: SignInState,
    model: InUCarViewModel,
    onClose: () -> Unit,
    requestId: String?,
) {
    // Non-null only on the Code step; it drives hasCode, the second field and the extra footer
    // button.
    val code = state.step as? AuthStep.Code
    val hasCode = code != null
    val busy = state.busy
    val emailFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val errorRequester = remember { BringIntoViewRequester() }
    val activity = LocalActivity.current
    val drafts = viewModel<EmailSignInDrafts>()
    // A new requestId yields a new id and so a fresh draft; rememberSaveable keeps the id across
    // recreation so the same draft is obtained again.
    val draftId = rememberSaveable(requestId) { UUID.randomUUID().toString() }
    // The starting address comes from the Email step, else the Code step, else empty; it is only
    // used for the draft this id first obtains.
    val draft = remember(drafts, draftId) { drafts.obtain(draftId, (state.step as? AuthStep.Email)?.address ?: code?.address.orEmpty()) }
    // Release is skipped during configuration changes so rotation keeps the draft, but happens on
    // any other dispose, including when no activity is present.
    DisposableEffect(activity, draft) { onDispose { if (activity?.isChangingConfigurations != true) drafts.release(draft) } }
    // On the Code step the field shows the step's fixed address, not the draft, so the draft
    // changes only while entering the email.
    val address = if (code == null) draft.address else TextFieldValue(code.address)
    val haptics = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Read once per draft and step, so it keeps the keyboard state saved before recreation and is
    // not updated by this composition's later writes until the step changes.
    val imeWasVisible = remember(draft, hasCode) { draft.imeWasVisible }
    // Starts as null so the first focused run always acts, since neither true nor false equals
    // null.
    var completeFocusKey by remember { mutableStateOf<Boolean?>(null) }
    // Visibility is recorded only while the window has focus, so an IME change while unfocused
    // does not overwrite the saved value.
    LaunchedEffect(windowFocused, imeVisible) {
        if (windowFocused) {
            draft.imeWasVisible = imeVisible
        }
    }
    // Taps while busy do nothing; otherwise the Code step verifies and the Email step sends the
    // draft's current text.
    val submit = {
        if (!busy) {
            if (hasCode) model.verifyCode() else model.sendCode(draft.address.text)
        }
    }
    val contentScroll = rememberScrollState()
    val scroll = rememberScrollState()
    val actionsScroll = rememberScrollState()
    // Clamped to at least 1 so small font settings never lower the compact threshold below its
    // base.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        LaunchedEffect(windowFocused, hasCode) {
            // True only on the Code step when the keyboard was up before, such as a recreation
            // with the code keyboard open.
            val focusRestoreKey = windowFocused && hasCode && imeWasVisible
            // Acting only when the outcome changes keeps refocus or recomposition from moving
            // focus again. For example, the first email-step run compares false with null, focuses
            // the email field and hides the keyboard.
            if (windowFocused && completeFocusKey != focusRestoreKey) {
                completeFocusKey = focusRestoreKey
                // Stores the chosen outcome so the saved keyboard state matches where focus was
                // sent.
                draft.imeWasVisible = focusRestoreKey
                if (focusRestoreKey) {
                    codeFocus.requestFocus()
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    keyboard?.show()
                } else {
                    emailFocus.requestFocus()
                    keyboard?.hide()
                }
            }
        }
        var visibleError by remember { mutableStateOf(state.error) }
        // Scrolling and haptics happen only when an error appears after none; swapping one error
        // for another just updates visibleError.
        LaunchedEffect(state.error) {
            if (state.error != null && visibleError == null) {
                errorRequester.bringIntoView()
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            }
            visibleError = state.error
        }
        // With a hypothetical 48.dp target and font scale 1.3, the threshold is 48 × 5 × 1.3 =
        // 312.dp, so shorter space counts as compact.
        val compact = maxHeight < InUCarLayout.primaryTarget * 5 * fontScale
        // The footer may take at most 55% of the height, e.g. 440.dp of 800.dp.
        val actionsMaxHeight = maxHeight * 0.55f
        // When compact, body and footer scroll together as one column; otherwise the body and
        // footer each scroll on their own and the footer stays visible.
        Column(modifier = if (compact) Modifier.verticalScroll(contentScroll) else Modifier) {
        // weight with fill false lets the body shrink to its content yet give way so the footer is
        // not pushed off screen.
        Column(
            modifier = (if (compact) Modifier else Modifier.weight(1f, fill = false).verticalScroll(scroll)).fillMaxWidth().padding(InUCarSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        SignInHeading(R.string.profil_email_sheet_title, stringResource(R.string.profil_email_note))
        // The address is read-only while busy and throughout the Code step; changing it goes
        // through the change-email button.
        OutlinedTextField(
            value = address,
            onValueChange = { draft.address = it },
            modifier = Modifier.fillMaxWidth().focusRequester(emailFocus).semantics { contentType = ContentType.EmailAddress },
            readOnly = busy || hasCode,
            label = { Text(stringResource(R.string.profil_email_label)) },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = if (hasCode) ImeAction.Next else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onNext = { if (!busy) codeFocus.requestFocus() }, onDone = { submit() }),
            singleLine = true,
            shape = RoundedCornerShape(InUCarRadius.control),
        )
        // On the Code step, onNext from the email field reaches this field. A Text code format
        // gets an ASCII keyboard and any other format a numeric one.
        code?.let { current ->
            OutlinedTextField(
                value = state.code,
                onValueChange = model::updateCode,
                modifier = Modifier.fillMaxWidth().focusRequester(codeFocus).semantics { contentType = ContentType.SmsOtpCode },
                readOnly = busy,
                textStyle = InUCarType.heading.copy(fontFamily = FontFamily.Monospace),
                label = { Text(stringResource(R.string.profil_code_label)) },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = if (current.response.codeFormat == EmailCodeFormat.Text) KeyboardType.Ascii else KeyboardType.Number,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { submit() }),
                singleLine = true,
                shape = RoundedCornerShape(InUCarRadius.control),
            )
            // A polite live region lets screen readers announce the sent or already-sent notice
            // without interrupting.
            Text(
                stringResource(if (current.response.alreadySent) R.string.profil_code_already_sent else R.string.profil_code_sent, current.address),
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // The wrapper carries errorRequester, so the error effect above can scroll whichever error
        // form is shown into view.
        state.error?.let { error ->
            Column(modifier = Modifier.bringIntoViewRequester(errorRequester)) {
                // The network error message is drawn as an offline state, and every other error
                // uses ErrorText.
                if (error.message == R.string.profil_auth_network) InUCarState(InUCarStateKind.Offline, stringResource(error.message)) else ErrorText(error)
            }
        }
    }
        SignInFooter(if (compact) Modifier else Modifier.heightIn(max = actionsMaxHeight).verticalScroll(actionsScroll)) {
        InUCarButton(
            stringResource(
                when {
                    // Checked in this order so that busy on the Code step reads as verifying
                    // rather than requesting.
                    hasCode && busy -> R.string.profil_email_verifying
                    hasCode -> R.string.profil_email_verify
                    busy -> R.string.profil_email_requesting
                    else -> R.string.profil_email_request
                },
            ),
            onClick = submit,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            enabled = !busy,
        )
        // Shown only on the Code step.
        code?.let {
            InUCarButton(
                stringResource(R.string.profil_change_email),
                {
                    // Copies the code-step address into the draft with the cursor at its end
                    // before going back, so the Email step shows it ready for editing.
                    draft.address = TextFieldValue(it.address, TextRange(it.address.length))
                    model.backFromSignIn()
                },
                style = InUCarButtonStyle.Secondary,
                enabled = !busy,
            )
        }
        // Close stays enabled here too, even while busy.
        InUCarButton(stringResource(R.string.profil_close), onClose, style = InUCarButtonStyle.Secondary)
    }
        }
    }
}

/**
 * Puts the buttons on an elevated surface under a divider. The caller's modifier applies only to
 * the inner column, so the height cap and scroll affect the buttons but not the divider.
 */
@Composable
private fun SignInFooter(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(color = InUCarPalette.elevated) {
        Column {
            HorizontalDivider(color = InUCarPalette.separator)
            Column(
                modifier = modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.xxl, vertical = InUCarSpacing.m),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                content = content,
            )
        }
    }
}

/**
 * Marks the title as a heading for accessibility services, with the description in secondary text
 * below.
 */
@Composable
private fun SignInHeading(title: Int, description: String) {
    Text(stringResource(title), style = InUCarType.title, modifier = Modifier.semantics { heading() })
    Text(description, style = InUCarType.body, color = InUCarPalette.secondaryText)
}
