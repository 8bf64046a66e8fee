/*
 * Shows and edits a studio's company details: logo, legal form, name, identifiers, contacts, bank
 * details, VAT rate and terms, all held as a staged draft on StudioWorkspaceState. Every field
 * change goes through editCompany, which applies a copy transform to the latest draft and hands
 * the result to stageCompany. When the current document reports companyReadOnly, the editors are
 * replaced by plain text read from that document's raw "company" JSON. A logo upload runs in a
 * coroutine through StudioLogoPicker, which receives the same state holders the screen uses for
 * its progress bar and error message. Logo removal and the bank fields are shown in dialogs opened
 * by local flags.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.feature.studiowork.settings.StudioPanel
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Maps a VAT choice to the model: null becomes the none variant with an empty JsonObject, and any
 * number becomes included with that percent. For example, 20 gives included(20), and the empty
 * choice key "" parses to null and gives none.
 */
internal fun studioCompanyVat(percent: Int?): StudioVat = if (percent == null) StudioVat(none = JsonObject(emptyMap())) else StudioVat(included = StudioVat.Included(percent))

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StudioCompanyScreen(state: StudioWorkspaceState, company: StudioCompany) {
    // A staged draft takes priority over the passed company, so unsaved edits stay visible across
    // recompositions.
    val display = state.companyDraft ?: company
    val currentDocument = state.current
    // With no current document, the screen counts as not read-only.
    val readOnly = currentDocument?.companyReadOnly ?: false
    // Both the workspace flag and the document's read-only flag must allow edits. This value gates
    // every field, and editCompany checks it again.
    val editable = state.editable && !readOnly
    // Used only by the read-only branch. It is null when the key is missing or is not an object,
    // and text() then yields empty strings.
    val raw = currentDocument?.raw?.get("company") as? JsonObject
    // rememberSaveable keeps this flag across configuration changes. logoUploading below uses
    // plain remember, so it resets to false when the composition is recreated.
    var editingBankDetails by rememberSaveable { mutableStateOf(false) }
    // The MutableState objects themselves are kept, not just delegated values, so StudioLogoPicker
    // can update the same progress and failure state from its coroutine.
    val logoUploadingState = remember { mutableStateOf(false) }
    var logoUploading by logoUploadingState
    val logoAddressFailureState = rememberSaveable { mutableStateOf<Int?>(null) }
    var logoAddressFailure by logoAddressFailureState
    var logoRemovalConfirmed by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The photo picker callback gets null when nothing is picked. That case, and a non-editable
    // screen, start no upload.
    val logoPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { source ->
            if (source != null && editable) {
                // The old failure is cleared and the uploading flag set before launching, so the
                // logo buttons disable and the progress bar shows at once.
                logoAddressFailure = null
                logoUploading = true
                // The scope belongs to this composition, so leaving the screen cancels a running
                // upload.
                coroutineScope.launch {
                    StudioLogoPicker(state, context, source, logoAddressFailureState, logoUploadingState).run()
                }
            }
        }
    StudioPanel {
        // In the read-only branch, each value comes from the raw JSON. A missing or non-primitive
        // value shows as an empty string.
        if (readOnly) {
            InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_company_newer))
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    LabeledText(R.string.sw_title_field, raw.text("name"))
                    LabeledText(R.string.sw_inn, raw.text("inn"))
                    LabeledText(R.string.sw_address, raw.text("address"))
                    LabeledText(R.string.sw_phone, raw.text("phone"))
                    LabeledText(R.string.sw_company_signer, raw.text("signer"))
                }
            }
        } else {
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // The logo preview appears only when the displayed company names a logo file.
                    // The file comes from studioAttachment.
                    if (display.logoFileName != null) {
                        StudioCarPhoto(
                            file = state.studioAttachment(display.logoFileName),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(104.dp)
                                    .clip(RoundedCornerShape(InUCarRadius.control))
                                    .background(InUCarPalette.raised),
                            descriptionLabel = R.string.sw_company_logo_description,
                        )
                    }
                    // A blank name falls back to a generic placeholder string.
                    Text(
                        inUCarBrandText(display.name.ifBlank { stringResource(R.string.sw_company_yours) }),
                        style = InUCarType.heading,
                    )
                    Text(
                        stringResource(R.string.sw_company_logo_caption),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support,
                    )
                    // Picking and removing a logo are both blocked while the workspace is busy or
                    // an upload is running, so two logo changes cannot overlap.
                    val logoActionEnabled = editable && !state.busy && !logoUploading
                    InUCarButton(
                        stringResource(R.string.sw_company_logo_choose),
                        {
                            logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        style = InUCarButtonStyle.Text,
                        enabled = logoActionEnabled,
                    )
                    // This button only raises the confirmation flag. The actual removal happens in
                    // the dialog further down.
                    if (display.logoFileName != null) {
                        InUCarButton(
                            stringResource(R.string.sw_company_logo_remove),
                            { logoRemovalConfirmed = true },
                            style = InUCarButtonStyle.Text,
                            enabled = logoActionEnabled,
                        )
                    }
                    // The bar follows the shared uploading state that StudioLogoPicker may change.
                    // The error shown below it prefers the local upload failure over the state's
                    // companyLogoNotice.
                    if (logoUploading) {
                        LinearProgressIndicator(
                            Modifier.fillMaxWidth(),
                            color = InUCarPalette.gold,
                            trackColor = InUCarPalette.pressed,
                        )
                    }
                    (logoAddressFailure ?: state.companyLogoNotice)?.let { notice ->
                        InUCarState(InUCarStateKind.Error, stringResource(notice))
                    }
                }
            }
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // One colour set serves both legal-form chips, so the selected chip uses the
                    // accent colours.
                    val chipColors =
                        FilterChipDefaults.filterChipColors(
                            selectedContainerColor = InUCarPalette.gold,
                            selectedLabelColor = InUCarPalette.onAccent,
                        )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        // Choosing a chip only stages a new legalForm. Other fields are untouched,
                        // so ownerName stays in the draft even when it is hidden for ooo.
                        FilterChip(
                            selected = display.legalForm == StudioLegalForm.ip,
                            onClick = { editCompany(editable, state, company) { copy(legalForm = StudioLegalForm.ip) } },
                            label = { Text(stringResource(R.string.sw_company_ip)) },
                            enabled = editable,
                            colors = chipColors,
                        )
                        FilterChip(
                            selected = display.legalForm == StudioLegalForm.ooo,
                            onClick = { editCompany(editable, state, company) { copy(legalForm = StudioLegalForm.ooo) } },
                            label = { Text(stringResource(R.string.sw_company_ooo)) },
                            enabled = editable,
                            colors = chipColors,
                        )
                    }
                    StudioField(display.name, { value -> editCompany(editable, state, company) { copy(name = value) } }, R.string.sw_title_field, enabled = editable)
                    // The owner name field is shown only for the ip legal form.
                    if (display.legalForm == StudioLegalForm.ip) {
                        StudioField(display.ownerName, { value -> editCompany(editable, state, company) { copy(ownerName = value) } }, R.string.sw_company_fio, enabled = editable)
                    }
                    StudioField(display.inn, { value -> editCompany(editable, state, company) { copy(inn = value) } }, R.string.sw_inn, enabled = editable, keyboardType = KeyboardType.Number)
                    // The same ogrn property is edited for both legal forms. Only its label
                    // changes with the form.
                    StudioField(
                        display.ogrn,
                        { value -> editCompany(editable, state, company) { copy(ogrn = value) } },
                        if (display.legalForm == StudioLegalForm.ip) R.string.sw_company_ogrnip else R.string.sw_company_ogrn,
                        enabled = editable,
                        keyboardType = KeyboardType.Number,
                    )
                    StudioField(display.address, { value -> editCompany(editable, state, company) { copy(address = value) } }, R.string.sw_address, enabled = editable)
                    StudioField(display.phone, { value -> editCompany(editable, state, company) { copy(phone = value) } }, R.string.sw_phone, enabled = editable, keyboardType = KeyboardType.Phone)
                    // The summary shows the trimmed bank name or an empty-state text. It is not
                    // gated by editable: the dialog always opens, and its fields follow editable.
                    InUCarButton(
                        stringResource(
                            R.string.sw_company_bank_summary,
                            display.bankName.trim().ifBlank { stringResource(R.string.sw_company_bank_empty) },
                        ),
                        { editingBankDetails = true },
                        style = InUCarButtonStyle.Text,
                    )
                    StudioField(display.signer, { value -> editCompany(editable, state, company) { copy(signer = value) } }, R.string.sw_company_signer, enabled = editable)
                    // A null currentVat means the company's VAT is not the included variant.
                    val currentVat = display.vat.included?.percent
                    // The current rate is appended and duplicates removed, so a rate outside the
                    // presets still appears. For example, 18 gives none, 20, 10, 7, 5, 18, while
                    // 20 or null adds nothing new. Keys are strings, and "" stands for none.
                    val vatChoices =
                        (listOf(null, 20, 10, 7, 5) + currentVat).distinct().map { percentage ->
                            percentage?.toString().orEmpty() to
                                if (percentage == null) {
                                    stringResource(R.string.sw_company_vat_none)
                                } else {
                                    stringResource(R.string.sw_company_vat_rate, percentage)
                                }
                        }
                    // The selected key is matched against the choice keys. On change, the key is
                    // parsed back with toIntOrNull, and studioCompanyVat turns it into the model.
                    StudioChoiceField(R.string.sw_company_vat, vatChoices, currentVat?.toString().orEmpty(), { value -> editCompany(editable, state, company) { copy(vat = studioCompanyVat(value.toIntOrNull())) } }, editable)
                }
            }
            InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    StudioHeading(R.string.sw_company_terms_heading)
                    StudioField(display.terms, { value -> editCompany(editable, state, company) { copy(terms = value) } }, R.string.sw_company_terms_example, singleLine = false, enabled = editable)
                }
            }
            // The retry button appears only when the workspace notice is the save-failure string.
            // It calls flushCompany.
            if (state.notice == R.string.sw_client_save_failed) {
                InUCarButton(stringResource(R.string.sw_retry), { state.flushCompany() }, style = InUCarButtonStyle.Text, enabled = editable)
            }
        }
    }
    // Confirming closes the dialog, clears any local upload error and passes null to
    // changeCompanyLogo. The confirm button is disabled under the same conditions as the logo
    // buttons.
    if (logoRemovalConfirmed) {
        AlertDialog(
            onDismissRequest = { logoRemovalConfirmed = false },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.sw_company_logo_remove),
                    {
                        logoRemovalConfirmed = false
                        logoAddressFailure = null
                        state.changeCompanyLogo(null)
                    },
                    style = InUCarButtonStyle.Text,
                    enabled = editable && !state.busy && !logoUploading,
                )
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.sw_cancel), { logoRemovalConfirmed = false }, style = InUCarButtonStyle.Text)
            },
            title = { Text(stringResource(R.string.sw_company_logo_remove)) },
        )
    }
    // Each bank field stages its change immediately through editCompany, so Done only closes the
    // dialog. The column scrolls so all four fields stay reachable.
    if (editingBankDetails) {
        AlertDialog(
            onDismissRequest = { editingBankDetails = false },
            confirmButton = { InUCarButton(stringResource(R.string.sw_done), { editingBankDetails = false }, style = InUCarButtonStyle.Text) },
            title = { Text(stringResource(R.string.sw_company_bank)) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                ) {
                    // Bank name, BIK and both account numbers are staged exactly like the main
                    // fields. The numeric ones use a number keyboard.
                    StudioField(display.bankName, { value -> editCompany(editable, state, company) { copy(bankName = value) } }, R.string.sw_company_bank, enabled = editable)
                    StudioField(display.bik, { value -> editCompany(editable, state, company) { copy(bik = value) } }, R.string.sw_company_bik, enabled = editable, keyboardType = KeyboardType.Number)
                    StudioField(display.correspondentAccount, { value -> editCompany(editable, state, company) { copy(correspondentAccount = value) } }, R.string.sw_company_correspondent, enabled = editable, keyboardType = KeyboardType.Number)
                    StudioField(display.settlementAccount, { value -> editCompany(editable, state, company) { copy(settlementAccount = value) } }, R.string.sw_company_settlement, enabled = editable, keyboardType = KeyboardType.Number)
                }
            },
        )
    }
}

/**
 * Runs the transform only when editing is allowed. It reads the draft at call time rather than the
 * display value captured during composition, so an edit builds on any edit staged since the last
 * recomposition.
 */
private fun editCompany(
    enabled: Boolean,
    state: StudioWorkspaceState,
    fallback: StudioCompany,
    transform: StudioCompany.() -> StudioCompany,
) {
    if (enabled) {
        // The source falls back from the staged draft to the book's company, and then to the
        // company passed to the screen.
        val source = state.companyDraft ?: state.book?.company ?: fallback
        state.stageCompany(source.transform())
    }
}

/**
 * Returns a primitive's content without JSON quotes. A null object, a missing key, a nested object
 * or array, and JSON null all give an empty string.
 */
private fun kotlinx.serialization.json.JsonObject?.text(key: String): String = (this?.get(key) as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
