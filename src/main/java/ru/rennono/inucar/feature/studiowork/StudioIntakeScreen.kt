package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/** Приёмка автомобиля по акту: показания, топливо, ключи и два подписанта в одном документе. */
@Composable
fun StudioIntakeScreen(
    state: StudioWorkspaceState,
    order: StudioOrder,
    onSaved: () -> Unit,
) {
    // Without a loaded book the screen renders nothing.
    val book = state.book ?: return
    val inspection = book.inspection(order.id)
    // With no inspection yet, the form starts from an empty intake, and the act status line below
    // is hidden.
    val intake = inspection?.intake ?: StudioIntake()
    val editable = state.editable && !state.busy
    val context = LocalContext.current
    var mileage by rememberSaveable { mutableStateOf(intake.mileageKm?.toString().orEmpty()) }
    // Enum choices are held as their names so rememberSaveable can store them. save() turns them
    // back with valueOf, and the names only ever come from entries.
    var fuel by rememberSaveable { mutableStateOf(intake.fuel?.name) }
    var keys by rememberSaveable { mutableStateOf(intake.keys) }
    var registration by rememberSaveable { mutableStateOf(intake.registration?.name) }
    var spare by rememberSaveable { mutableStateOf(intake.spareWheel) }
    var mats by rememberSaveable { mutableStateOf(intake.mats) }
    var belongings by rememberSaveable { mutableStateOf(intake.belongings) }
    var specialNotes by rememberSaveable { mutableStateOf(intake.specialNotes) }
    // Signature strokes use plain remember, so unlike the fields above they are not restored when
    // the screen is recreated.
    val clientDrawing = remember { SignatureDrawing() }
    val studioDrawing = remember { SignatureDrawing() }
    var clientName by rememberSaveable { mutableStateOf(book.client(order.clientID)?.name.orEmpty()) }
    var studioName by rememberSaveable { mutableStateOf(book.company.signer) }
    val signaturesReady = clientDrawing.valid && studioDrawing.valid

    StudioOrderPage {
        Text(context.orderNumber(order), style = InUCarType.title)
        StudioCard {
            StudioField(
                mileage,
                { mileage = it.digits(7) },
                R.string.sw_car_mileage,
                keyboardType = KeyboardType.Number,
            )
            StudioHeading(R.string.sw_act_fuel)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                StudioFuelLevel.entries.forEach { level ->
                    FilterChip(
                        fuel == level.name,
                        { fuel = level.name.takeUnless { it == fuel } },
                        label = { Text(stringResource(level.label())) },
                        enabled = editable,
                    )
                }
            }
            StudioHeading(R.string.sw_act_keys)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                InUCarButton(
                    stringResource(R.string.sw_act_less_keys),
                    { keys = ((keys ?: 1) - 1).coerceAtLeast(0) },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = InUCarButtonStyle.Text,
                    enabled = editable,
                )
                val keyCount = keys
                Text(
                    keyCount?.toString() ?: "—",
                    style = InUCarType.dataMedium,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                InUCarButton(
                    stringResource(R.string.sw_act_more_keys),
                    { keys = ((keys ?: 0) + 1).coerceAtMost(9) },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = InUCarButtonStyle.Text,
                    enabled = editable,
                )
            }
            StudioHeading(R.string.sw_act_registration)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                StudioRegistrationHandover.entries.forEach { handover ->
                    FilterChip(
                        registration == handover.name,
                        { registration = handover.name.takeUnless { it == registration } },
                        label = { Text(stringResource(handover.label())) },
                        enabled = editable,
                    )
                }
            }
            // The spare wheel and mats are three-state: present, absent or not recorded (null).
            StudioBinaryIntakeRow(R.string.sw_act_spare, spare, editable) { spare = it }
            StudioBinaryIntakeRow(R.string.sw_act_mats, mats, editable) { mats = it }
            // The 200-character cap applies to the raw text. Trimming happens only in save().
            StudioField(
                belongings,
                { belongings = it.take(200) },
                R.string.sw_act_belongings,
                singleLine = false,
            )
            StudioField(
                specialNotes,
                { specialNotes = it.take(200) },
                R.string.sw_act_special,
                singleLine = false,
            )
        }

        StudioHeading(R.string.sw_act_signatures)
        if (inspection != null) {
            Text(stringResource(inspectionSignatureState(book, inspection).actLabel()))
        }
        // Names are capped at 120 characters. The client name starts from the order's client, and
        // the studio name from the company signer.
        SignaturePad(R.string.sw_client, clientDrawing, clientName, { clientName = it.take(120) }, editable)
        SignaturePad(R.string.sw_act_receiver, studioDrawing, studioName, { studioName = it.take(120) }, editable)
        InUCarButton(
            stringResource(R.string.sw_save_signatures),
            {
                // This button is enabled only when both drawings are valid, so signing always gets
                // two signatures.
                save(
                    inspection, order, state, clientDrawing, studioDrawing, mileage, fuel, keys,
                    registration, spare, mats, belongings, specialNotes, onSaved, clientName,
                    studioName, sign = true, openPdf = false,
                )
            },
            enabled = editable && signaturesReady,
        )
        InUCarButton(
            stringResource(R.string.sw_act_save_without),
            {
                save(
                    inspection, order, state, clientDrawing, studioDrawing, mileage, fuel, keys,
                    registration, spare, mats, belongings, specialNotes, onSaved, clientName,
                    studioName, sign = false, openPdf = false,
                )
            },
            style = InUCarButtonStyle.Secondary,
            enabled = editable,
        )
        InUCarButton(
            stringResource(R.string.sw_act_save_pdf),
            {
                // The PDF path signs only if both drawings are ready. Otherwise it saves unsigned,
                // then opens the PDF.
                save(
                    inspection, order, state, clientDrawing, studioDrawing, mileage, fuel, keys,
                    registration, spare, mats, belongings, specialNotes, onSaved, clientName,
                    studioName, sign = signaturesReady, openPdf = true,
                )
            },
            style = InUCarButtonStyle.Secondary,
            enabled = editable && book.company.name.isNotBlank(),
        )
        // Explains why the PDF button is disabled while the company has no name.
        if (book.company.name.isBlank()) {
            InUCarState(
                InUCarStateKind.Empty,
                stringResource(R.string.sw_act_company_required),
            )
        }
    }
}

@Composable
private fun StudioBinaryIntakeRow(
    title: Int,
    value: Boolean?,
    enabled: Boolean,
    onChange: (Boolean?) -> Unit,
) {
    // Tapping the selected chip sends null, which returns the value to not recorded.
    StudioHeading(title)
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
        FilterChip(value == true, { onChange(true.takeUnless { value == true }) }, label = { Text(stringResource(R.string.sw_act_has)) }, enabled = enabled)
        FilterChip(value == false, { onChange(false.takeUnless { value == false }) }, label = { Text(stringResource(R.string.sw_act_none)) }, enabled = enabled)
    }
}

private fun save(
    inspection: StudioInspection?,
    order: StudioOrder,
    state: StudioWorkspaceState,
    clientDrawing: SignatureDrawing,
    studioDrawing: SignatureDrawing,
    mileage: String,
    fuel: String?,
    keys: Int?,
    registration: String?,
    spare: Boolean?,
    mats: Boolean?,
    belongings: String,
    specialNotes: String,
    onDone: () -> Unit,
    clientName: String,
    studioName: String,
    sign: Boolean,
    openPdf: Boolean,
) {
    // Mileage that doesn't parse, including an empty field, becomes null. 2500000 is clamped to
    // 2000000.
    val draft = StudioIntake(
        mileageKm = mileage.toLongOrNull()?.coerceIn(0L, 2_000_000L),
        fuel = fuel?.let { StudioFuelLevel.valueOf(it) },
        keys = keys,
        registration = registration?.let { StudioRegistrationHandover.valueOf(it) },
        spareWheel = spare,
        mats = mats,
        belongings = belongings.trim(),
        specialNotes = specialNotes.trim(),
    )
    // onDone runs first, and the PDF opens only afterwards. This callback is passed as the
    // completion of the sign or edit call, so neither step runs if that call doesn't invoke it.
    val saved = {
        onDone()
        if (openPdf) state.openInspectionPdf(order)
    }
    if (sign) {
        state.signInspection(
            order = order,
            fingerprint = inspectionFingerprint((inspection ?: StudioInspection.blank(order.id)).copy(intake = draft)),
            intake = draft,
            names = mapOf(
                StudioSignerRole.client to clientName,
                StudioSignerRole.studio to studioName,
            ),
            pngs = mapOf(
                StudioSignerRole.client to clientDrawing.png(),
                StudioSignerRole.studio to studioDrawing.png(),
            ),
            done = saved,
        )
    } else {
        // The unsigned path replaces only the intake on the stored inspection. The error string is
        // what state reports if the edit fails.
        state.editInspection(order.id, R.string.sw_act_intake_error, { it.copy(intake = draft) }, saved)
    }
}
