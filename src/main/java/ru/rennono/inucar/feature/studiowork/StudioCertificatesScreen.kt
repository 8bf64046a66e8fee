/*
 * Renders the studio's gift certificate list and the form for issuing or editing one. The list
 * screen totals the usable certificates and sorts every certificate usable-first, then by
 * descending number. It passes the tapped id, or null for a new certificate, to onOpen. The form
 * keeps each editable field in rememberSaveable state as a string, including service items as a
 * JSON string that is decoded into a list on every change, so edits survive configuration changes.
 * Item edits go through setItems, which can keep the amount in step with the services total.
 * Saving, redeeming, restoring and deleting are delegated to StudioWorkspaceState, with onClose
 * passed as the completion callback.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.stringResource
import kotlinx.serialization.builtins.ListSerializer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Shows a summary card, then one tile per certificate. today is read once per composition, so the
 * usable filter, the sort order and each tile's status are all judged against the same day. With
 * no certificates a placeholder card appears, but the issue button is still shown.
 */
@Composable
fun StudioCertificatesScreen(book: StudioBook, onOpen: (String?) -> Unit) {
    val context = LocalContext.current
    val today = LocalDate.now()
    // Only usable certificates feed the summary amount and count. The list below also shows
    // expired and redeemed ones.
    val active = book.certificates.filter { it.usable(today) }
    // Sorting descending on a boolean puts usable (true) before the rest, then higher numbers come
    // first. For example, numbers 3 (expired), 5 (usable) and 4 (usable) come out as 5, 4, 3.
    val certificates = book.certificates.sortedWith(
        compareByDescending<StudioCertificate> { it.usable(today) }.thenByDescending { it.number }
    )
    StudioOrderPage {
        StudioCard {
            StudioHeading(R.string.sw_certificate_active_title)
            Text(
                context.rubles(active.sumOf { it.amountRubles }),
                style = InUCarType.dataLarge,
                color = InUCarPalette.gold,
            )
            // The count string receives the usable count first and the total count second.
            Text(stringResource(R.string.sw_certificate_active_count, active.size, certificates.size))
        }
        if (certificates.isEmpty()) StudioCard { Text(stringResource(R.string.sw_certificate_empty)) }
        InUCarButton(stringResource(R.string.sw_certificate_issue_from_list), { onOpen(null) })
        for (certificate in certificates) {
            // Computed once per tile and reused to dim the amount and the status badge of
            // certificates that can no longer be used.
            val usable = certificate.usable(today)
            StudioOrderTile(onClick = { onOpen(certificate.id) }) {
                // SpaceBetween pushes the number to the left and the amount to the right. When the
                // row is too narrow, the amount wraps to a second line.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                ) {
                    Text(
                        studioCertificateNumber(certificate.number),
                        Modifier.padding(end = InUCarSpacing.s).align(Alignment.CenterVertically),
                        style = InUCarType.heading,
                    )
                    Text(
                        context.rubles(certificate.amountRubles),
                        Modifier.align(Alignment.CenterVertically),
                        style = InUCarType.dataMedium,
                        color = if (usable) InUCarPalette.primaryText else InUCarPalette.secondaryText,
                    )
                }
                Text(
                    studioCertificateStatus(certificate, today),
                    modifier = Modifier
                        .background(
                            InUCarPalette.raised,
                            RoundedCornerShape(InUCarRadius.small),
                        )
                        .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
                    color = if (usable) InUCarPalette.gold else InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
                // Uses the first configured locale, so full month names follow the device
                // language. The formatter is rebuilt for each tile.
                val formatter = DateTimeFormatter.ofPattern(
                    "d MMMM uuuu",
                    context.resources.configuration.locales[0],
                )
                // A redemption date takes precedence over an expiry date. A certificate with
                // neither is labelled as never expiring.
                val validity = when {
                    certificate.redeemedOn != null -> stringResource(
                        R.string.sw_certificate_redeemed_on,
                        certificate.redeemedOn.format(formatter),
                    )
                    certificate.validUntil != null -> stringResource(
                        R.string.sw_until,
                        certificate.validUntil.format(formatter),
                    )
                    else -> stringResource(R.string.sw_certificate_forever)
                }
                // Blank holder name or phone values are dropped, so no empty segments appear
                // between the separators.
                Text(
                    listOf(certificate.holderName, certificate.holderPhone, validity)
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                )
                // A null summary shows nothing. A positive remainingCount selects the string
                // variant that also shows how many services are not listed by name.
                studioCertificateServicesSummary(certificate)?.let { summary ->
                    Text(
                        if (summary.remainingCount > 0) {
                            stringResource(
                                R.string.sw_certificate_services_summary_more,
                                summary.names,
                                summary.remainingCount,
                            )
                        } else {
                            stringResource(R.string.sw_certificate_services_summary, summary.names)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Pads to at least four digits, so 7 becomes "0007" while 12345 stays unchanged.
 */
@Composable
private fun studioCertificateNumber(number: Long): String = stringResource(
    R.string.sw_certificate_number,
    number.toString().padStart(4, '0'),
)

/**
 * Redeemed is checked before expiry, so a redeemed certificate whose date has passed still reads
 * as redeemed. Anything neither redeemed nor expired reads as active.
 */
@Composable
private fun studioCertificateStatus(certificate: StudioCertificate, date: LocalDate): String =
    stringResource(
        when {
            certificate.status == StudioCertificateStatus.redeemed -> R.string.sw_certificate_redeemed
            certificate.expired(date) -> R.string.sw_certificate_expired
            else -> R.string.sw_certificate_active
        },
    )

@Composable
fun StudioCertificateForm(
    book: StudioBook,
    state: StudioWorkspaceState,
    certificate: StudioCertificate?,
    onClose: () -> Unit,
) {
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    val context = LocalContext.current
    // A new certificate gets its id from studioID once and keeps it across recompositions.
    // Repeated saves, redeems or deletes from the same form therefore all target the same id.
    val id = rememberSaveable { mutableStateOf(certificate?.id ?: studioID()) }
    // Stored as an ISO-8601 string from Instant.toString and turned back into an Instant with
    // Instant.parse on save.
    val createdAt = rememberSaveable {
        mutableStateOf((certificate?.createdAt ?: studioNow()).toString())
    }
    val amountText = rememberSaveable {
        mutableStateOf(certificate?.amountRubles?.toString().orEmpty())
    }
    val kindName = rememberSaveable {
        // Kept as the enum name and converted back with valueOf on every recomposition.
        mutableStateOf((certificate?.kind ?: StudioCertificateKind.amount).name)
    }
    val holderName = rememberSaveable { mutableStateOf(certificate?.holderName.orEmpty()) }
    val holderPhone = rememberSaveable { mutableStateOf(certificate?.holderPhone.orEmpty()) }
    // New certificates start with an expiry date. Existing ones have one only if they already
    // carried validUntil.
    val validates = rememberSaveable { mutableStateOf(certificate == null || certificate.validUntil != null) }
    // Defaults to one year from today, stored as an ISO date string that LocalDate.parse reads
    // back.
    val validUntil = rememberSaveable {
        mutableStateOf((certificate?.validUntil ?: today.plusYears(1)).toString())
    }
    // The item list is held as a JSON string so it fits in saveable state.
    val itemsJSON = rememberSaveable {
        mutableStateOf(
            studioJson.encodeToJsonElement(
                ListSerializer(StudioCertificateItem.serializer()),
                certificate?.items.orEmpty(),
            ).toString(),
        )
    }
    val showServices = rememberSaveable { mutableStateOf(false) }

    val kind = StudioCertificateKind.valueOf(kindName.value)
    // Decoding is keyed on the JSON string, so it reruns only when the items actually change.
    val items = remember(itemsJSON.value) {
        studioJson.decodeFromJsonElement(
            ListSerializer(StudioCertificateItem.serializer()),
            studioJson.parseToJsonElement(itemsJSON.value),
        )
    }
    val itemsTotal = studioCertificateTotal(items)
    // An empty or non-numeric amount counts as 0, which keeps the save button disabled.
    val manualAmount = amountText.value.toLongOrNull() ?: 0
    val amount = manualAmount
    // Every edit control and action button is disabled while the workspace is read-only or busy.
    val editable = state.editable && !state.busy

    // shouldLink is evaluated against the items and total before the update. For example, with
    // items totalling 3000 and an amount of "3000", adding a 1000 service sets the amount to
    // "4000". An amount of "2500" would be left alone.
    fun setItems(value: List<StudioCertificateItem>) {
        // The amount follows the services total unless it was changed by hand.
        val shouldLink = items.isEmpty() || amountText.value.isEmpty() ||
            manualAmount == itemsTotal
        itemsJSON.value = studioJson.encodeToJsonElement(
            ListSerializer(StudioCertificateItem.serializer()),
            value,
        ).toString()
        // A new total of 0 clears the amount field instead of writing "0".
        if (shouldLink) amountText.value = studioCertificateTotal(value)
            .takeIf { it > 0 }?.toString().orEmpty()
    }

    fun replace(item: StudioCertificateItem) {
        // Matches by id, so every item sharing that id is replaced.
        setItems(items.map { if (it.id == item.id) item else it })
    }

    // The new item takes the order line's id, service id, name, quantity and price. The picker is
    // then closed.
    fun appendService(line: StudioOrderLine) {
        setItems(
            items + StudioCertificateItem(
                line.id,
                line.serviceID,
                line.name,
                line.quantity,
                line.priceRubles,
            ),
        )
        showServices.value = false
    }

    StudioOrderPage {
        Text(
            studioCertificateNumber(certificate?.number ?: state.current?.nextCertificateNumber ?: 1L),
            style = InUCarType.heading,
        )
        certificate?.let { Text(studioCertificateStatus(it, today)) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            FilterChip(
                selected = kind == StudioCertificateKind.amount,
                onClick = { kindName.value = StudioCertificateKind.amount.name },
                enabled = editable,
                label = { Text(stringResource(R.string.sw_certificate_kind_amount)) },
            )
            FilterChip(
                selected = kind == StudioCertificateKind.services,
                onClick = { kindName.value = StudioCertificateKind.services.name },
                enabled = editable,
                label = { Text(stringResource(R.string.sw_certificate_kind_services)) },
            )
        }
        // The services editor is shown only for the services kind. Items are kept when switching
        // to the amount kind and are still included on save.
        if (kind == StudioCertificateKind.services) StudioCard {
            StudioHeading(R.string.sw_seed_article_services)
            for (item in items) {
                Text(item.name, style = InUCarType.support)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // Decrement is disabled at 1 and increment at 99, so these buttons keep the
                    // quantity within 1..99.
                    InUCarButton(
                        stringResource(R.string.sw_staff_day_earlier),
                        { replace(item.copy(qty = item.qty - 1)) },
                        Modifier.align(Alignment.CenterVertically),
                        InUCarButtonStyle.Text,
                        editable && item.qty > 1,
                    )
                    Text(
                        stringResource(R.string.sw_certificate_item_quantity, item.qty),
                        Modifier.align(Alignment.CenterVertically),
                        style = InUCarType.dataSmall,
                    )
                    InUCarButton(
                        stringResource(R.string.sw_staff_day_later),
                        { replace(item.copy(qty = item.qty + 1)) },
                        Modifier.align(Alignment.CenterVertically),
                        InUCarButtonStyle.Text,
                        editable && item.qty < 99,
                    )
                }
                StudioField(
                    item.priceRubles?.toString().orEmpty(),
                    {
                        // The studioWorkNumber result, computed with a limit of 100_000_000, is
                        // parsed as a Long. Text that does not parse leaves the price null.
                        replace(item.copy(priceRubles = studioWorkNumber(it, 100_000_000L).toLongOrNull()))
                    },
                    R.string.sw_price,
                    KeyboardType.Number,
                )
                // Removal goes through setItems, so a linked amount drops to the new total.
                StudioDangerButton(
                    stringResource(R.string.sw_certificate_remove_service),
                    { setItems(items.filterNot { it.id == item.id }) },
                    editable,
                )
            }
            InUCarButton(
                stringResource(R.string.sw_certificate_add_service),
                { showServices.value = true },
                style = InUCarButtonStyle.Text,
                enabled = editable,
            )
            if (items.isNotEmpty()) {
                LabeledText(R.string.sw_certificate_services_total, context.rubles(itemsTotal))
            }
        }
        // The label depends on the kind. Whatever digits(9) leaves must still fall within
        // 1..999_999_999 for save to be enabled.
        StudioField(
            amountText.value,
            { amountText.value = it.digits(9) },
            if (kind == StudioCertificateKind.services) R.string.sw_certificate_price else R.string.sw_staff_amount,
            KeyboardType.Number,
        )
        if (kind == StudioCertificateKind.services) {
            Text(stringResource(R.string.sw_certificate_price_help))
        }
        StudioHeading(R.string.sw_certificate_holder)
        StudioField(holderName.value, { holderName.value = it }, R.string.sw_name)
        StudioField(holderPhone.value, { holderPhone.value = it }, R.string.sw_phone, KeyboardType.Phone)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.sw_certificate_expiry), Modifier.weight(1f))
            Switch(validates.value, { validates.value = it }, enabled = editable)
        }
        // The date is kept but ignored on save while the switch is off. The stored day becomes a
        // start-of-day Instant in the system zone, and studioDay maps the picked Instant back to a
        // day in the same zone.
        if (validates.value) {
            StudioDateField(
                LocalDate.parse(validUntil.value).atStartOfDay(zone).toInstant(),
                R.string.sw_certificate_valid_until,
                onChange = { validUntil.value = studioDay(it, zone).toString() },
            )
        }
        // Restore appears only for redeemed certificates, and redeem only for existing ones that
        // are usable today.
        if (certificate?.status == StudioCertificateStatus.redeemed) {
            InUCarButton(
                stringResource(R.string.sw_certificate_restore),
                { state.restoreCertificate(id.value, onClose) },
                style = InUCarButtonStyle.Secondary,
                enabled = editable,
            )
        }
        if (certificate != null && certificate.usable(today)) {
            InUCarButton(
                stringResource(R.string.sw_certificate_redeem),
                { state.redeemCertificate(id.value, today, onClose) },
                style = InUCarButtonStyle.Secondary,
                enabled = editable,
            )
        }
        InUCarButton(
            stringResource(if (certificate == null) R.string.sw_certificate_issue else R.string.sw_save),
            {
                // New certificates are sent with number 0. The amount is the typed value, not the
                // services total. Items are sent whatever the kind.
                state.saveCertificate(
                    StudioCertificate(
                        id = id.value,
                        number = certificate?.number ?: 0,
                        createdAt = Instant.parse(createdAt.value),
                        amountRubles = amount,
                        holderName = holderName.value,
                        holderPhone = holderPhone.value,
                        validUntil = if (validates.value) LocalDate.parse(validUntil.value) else null,
                        kind = kind,
                        items = items,
                    ),
                    onClose,
                )
            },
            enabled = editable && amount in 1..999_999_999 &&
                (kind == StudioCertificateKind.amount || items.isNotEmpty()),
        )
        // Delete is offered only for certificates that already exist.
        certificate?.let {
            StudioDeleteButton(
                R.string.sw_certificate_delete,
                stringResource(R.string.sw_certificate_delete_title),
                editable,
            ) { state.removeCertificate(id.value, onClose) }
        }
    }

    // The picker is drawn after the page and is closed by appendService after a selection.
    if (showServices.value) {
        StudioServicePicker(
            services = book.services,
            editable = editable,
            onDismiss = { showServices.value = false },
            onSelect = { line -> appendService(line) },
            titleRes = R.string.sw_certificate_add_to,
            serviceSaveFailed = state.notice == R.string.sw_client_save_failed,
            onSaveService = { line, serviceID, price ->
                state.saveService(StudioService(serviceID, StudioServiceGroup.other, line.name, price)) {
                    // A service created in the picker is first saved into the other group. Only in
                    // the save callback is the line appended, carrying the new service id.
                    appendService(line.copy(serviceID = serviceID))
                }
            },
        )
    }
}
