/*
 * Compose dialogs for a studio chat: an offer form, a booking date form and a Telegram nickname
 * form, all drawn inside the shared ChatForm scaffold and built from ChatFormField inputs.
 * ChatForm is a full-screen dialog with a toolbar, a scrolling body and a submit area pinned to
 * the bottom. The offer and booking forms keep only local input state, hand the built value to the
 * caller's save callback, and take busy and failed from the caller. The Telegram form owns its own
 * busy, failed and success flags and launches submitStudioChatTelegram in a coroutine. While busy,
 * dismissal, the close button and the fields are disabled.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.ZoneOffset

import kotlinx.coroutines.launch

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Price, timing and includes are held as raw strings, and the draft is rebuilt from them on every
 * recomposition. Submit is enabled only when chatOfferDraft returns non-null and no save is
 * running. A click sends a ChatNewMessage of kind offer that carries the draft's fields.
 */
@Composable
fun StudioChatOfferForm(
    busy: Boolean,
    failed: Boolean,
    onClose: () -> Unit,
    save: (ChatNewMessage) -> Unit
) {
    // rememberSaveable keeps the typed text across configuration changes and saved-state restore.
    val price = rememberSaveable { mutableStateOf("") }
    val timing = rememberSaveable { mutableStateOf("") }
    val includes = rememberSaveable { mutableStateOf("") }
    // Because this is recomputed on each recomposition, the button's enabled state follows every
    // keystroke.
    val offer = chatOfferDraft(price.value, timing.value, includes.value)
    ChatForm(R.string.w2_chat_offer_form, busy, onClose, submit = {
        InUCarButton(stringResource(R.string.w2_chat_offer_submit), {
            // The let guard turns a click with no draft into a no-op, even though enabled already
            // rules that case out.
            offer?.let {
                save(
                    ChatNewMessage(
                        ChatKind.offer,
                        priceRubles = it.priceRubles,
                        timing = it.timing,
                        includes = it.includes
                    )
                )
            }
        }, Modifier.fillMaxWidth().testTag("studio-chat-submit-offer"), enabled = offer != null && !busy)
    }) {
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l)) {
                // KeyboardType.Number only hints the IME, so any text can still arrive, and
                // chatOfferDraft decides whether the price is usable.
                ChatFormField(R.string.w2_chat_price, price.value, { price.value = it }, busy, "studio-chat-offer-price", KeyboardType.Number)
                ChatFormField(R.string.w2_chat_timing, timing.value, { timing.value = it }, busy, "studio-chat-offer-timing")
                ChatFormField(R.string.w2_chat_includes, includes.value, { includes.value = it }, busy, "studio-chat-offer-includes", minLines = 2, maxLines = 5)
                if (failed) ChatNotice(InUCarStateKind.Error, R.string.w2_chat_save_failed)
            }
        }
    }
}

/**
 * The chosen day is passed to save as a LocalDate string (ISO year-month-day) decoded from the
 * picker's selection.
 */
@Composable
fun StudioChatBookingForm(
    busy: Boolean,
    failed: Boolean,
    onClose: () -> Unit,
    save: (String) -> Unit
) {
    // now is remembered once so the remembered SelectableDates below, keyed on it, stay stable
    // across recompositions.
    val now = remember { Instant.now() }
    val today = now.atZone(ChatMoscow).toLocalDate()
    val configuration = LocalConfiguration.current
    // Narrow screens and large fonts get the text input instead of the calendar
    val compact = configuration.screenWidthDp.dp < BookingCalendarWidth ||
        LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // DatePicker works in UTC-midnight milliseconds, so today's date is converted at UTC start of
    // day to open the calendar on the current month.
    val initialMonth = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    val input = if (compact) DisplayMode.Input else DisplayMode.Picker
    // Each candidate day is turned back into a UTC LocalDate string and checked by validChatDay
    // against the remembered now. Allowed years run from today's year to the year 366 days ahead,
    // so late in a year the next year is offered as well.
    val dates = remember(now) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) =
                validChatDay(Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().toString(), now)

            override fun isSelectableYear(year: Int) =
                year in today.year..today.plusDays(366).year
        }
    }
    val pickerState = rememberDatePickerState(initialMonth, initialDisplayMode = input, selectableDates = dates)
    // If the layout turns compact after the state was created, this forces text input, because the
    // mode toggle is hidden then. Turning wide again does not switch back to Picker.
    LaunchedEffect(compact) {
        if (compact) pickerState.displayMode = DisplayMode.Input
    }
    // Picker selections are UTC midnights, so decoding at UTC yields the chosen day without a zone
    // shift. The value stays null until a day is picked.
    val date = pickerState.selectedDateMillis
        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
    ChatForm(
        R.string.w2_chat_confirm_booking,
        busy,
        onClose,
        PaddingValues(vertical = InUCarSpacing.m),
        submit = {
            InUCarButton(
                stringResource(R.string.w2_chat_create_order),
                { date?.let(save) },
                Modifier.fillMaxWidth(),
                enabled = !busy && validChatDay(date, Instant.now())
            )
        }
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            DatePicker(
                state = pickerState,
                modifier = Modifier
                    .widthIn(max = BookingCalendarWidth)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(InUCarRadius.card)),
                colors = DatePickerDefaults.colors(containerColor = InUCarPalette.elevated),
                title = {},
                showModeToggle = !compact
            )
        }
        // This form uses only vertical content padding, so the error notice adds its own
        // horizontal page inset.
        if (failed) {
            Box(Modifier.padding(horizontal = InUCarSpacing.pageInset), contentAlignment = Alignment.TopStart) {
                ChatNotice(InUCarStateKind.Error, R.string.w2_chat_save_failed)
            }
        }
    }
}

/**
 * The submit coroutine drives the busy, failed and success flags; the button stays disabled after
 * a success until the nickname is edited.
 */
@Composable
fun StudioChatTelegramForm(api: StudioChatApi, onClose: () -> Unit) {
    val nick = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ChatForm(
        R.string.w2_chat_telegram,
        busy.value,
        onClose,
        submit = {
            InUCarButton(
                stringResource(R.string.w2_chat_telegram_connect),
                {
                    // The busy check stops a second launch from a quick double tap that lands
                    // before recomposition disables the button.
                    if (!busy.value) {
                        busy.value = true
                        failed.value = false
                        // The state holders themselves are passed so the suspend function can
                        // update them. The scope belongs to this composition, so closing the
                        // dialog cancels the request.
                        scope.launch { submitStudioChatTelegram(api, nick, success, failed, busy) }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && !success.value && chatTelegramNick(nick.value) != null
            )
        }
    ) {
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                Text(inUCarBrandText(stringResource(R.string.w2_chat_telegram_note)), style = InUCarType.support)
                ChatFormField(
                    R.string.w2_chat_telegram_nick,
                    nick.value,
                    { nick.value = it; success.value = false; failed.value = false },
                    busy.value,
                    keyboardType = KeyboardType.Ascii
                )
                if (failed.value) ChatNotice(InUCarStateKind.Error, R.string.w2_chat_telegram_failure)
                if (success.value) Text(stringResource(R.string.w2_chat_telegram_success), color = InUCarPalette.success, style = InUCarType.support)
            }
        }
    }
}

/**
 * Scaffold shared by all three forms: a full-screen dialog with a toolbar, a weighted scrolling
 * body and a submit area, centred and capped at the content's maximum width.
 */
@Composable
private fun ChatForm(
    title: Int,
    busy: Boolean,
    onClose: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(InUCarSpacing.pageInset),
    submit: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back and outside-tap dismissals are ignored while busy, matching the disabled toolbar close.
    Dialog(
        onDismissRequest = { if (!busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ChatToolbar(title, R.string.w2_chat_close, onClose, enabled = !busy)
                // weight(1f) gives the scrolling body all the height left over, so the submit box
                // stays at the bottom, above the keyboard.
                Column(
                    Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(contentPadding),
                    verticalArrangement = Arrangement.Top
                ) { content() }
                Box(
                    Modifier
                        .widthIn(max = InUCarLayout.contentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.s),
                    contentAlignment = Alignment.TopStart
                ) {
                    submit()
                }
            }
        }
    }
}

/**
 * Styled OutlinedTextField that turns autocorrect off and is disabled while busy.
 */
@Composable
private fun ChatFormField(
    label: Int,
    value: String,
    update: (String) -> Unit,
    busy: Boolean,
    tag: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    maxLines: Int = 1
) {
    OutlinedTextField(
        value,
        update,
        Modifier.fillMaxWidth().then(tag?.let { Modifier.testTag(it) } ?: Modifier),
        enabled = !busy,
        textStyle = InUCarType.body,
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
        singleLine = maxLines == 1,
        minLines = minLines,
        maxLines = maxLines,
        shape = RoundedCornerShape(InUCarRadius.control)
    )
}

/**
 * Upper width of the booking calendar; screens narrower than this get the compact text input
 * instead of the calendar.
 */
private val BookingCalendarWidth = 360.dp
