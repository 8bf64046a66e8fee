package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

fun StudioDamageMark.label(): Int = type.label()

private fun StudioDamageType.label(): Int =
    when (this) {
        StudioDamageType.chip -> R.string.sw_act_chip
        StudioDamageType.scratch -> R.string.sw_act_scratch
        StudioDamageType.dent -> R.string.sw_act_dent
        StudioDamageType.scuff -> R.string.sw_act_scuff
        StudioDamageType.paintChip -> R.string.sw_act_paint_chip
        StudioDamageType.hidden -> R.string.sw_act_hidden
        StudioDamageType.other -> R.string.sw_act_other
    }

fun StudioFuelLevel.label(): Int =
    when (this) {
        StudioFuelLevel.quarter -> R.string.sw_act_quarter
        StudioFuelLevel.half -> R.string.sw_act_half
        StudioFuelLevel.threeQuarters -> R.string.sw_act_three_quarters
        StudioFuelLevel.full -> R.string.sw_act_full
    }

fun StudioRegistrationHandover.label(): Int =
    if (this == StudioRegistrationHandover.handed) {
        R.string.sw_act_handed
    } else {
        R.string.sw_act_with_client
    }

/**
 * Every state other than Signed or Outdated gets the "sign" label.
 */
fun StudioSignatureState.actLabel(): Int =
    when (this) {
        StudioSignatureState.Signed -> R.string.sw_signed
        StudioSignatureState.Outdated -> R.string.sw_outdated
        else -> R.string.sw_sign
    }

/** Карточка акта осмотра заказа: состояние осмотра и подписи, кнопка действия. */
@Composable
fun StudioInspectionOrderCard(
    book: StudioBook,
    order: StudioOrder,
    onOpen: () -> Unit,
    actions: @Composable () -> Unit,
) {
    val inspection = book.inspection(order.id)
    val signature = inspection?.let { inspectionSignatureState(book, it) }
    StudioCard {
        StudioHeading(R.string.sw_act_order_title)
        if (inspection == null) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_act_absent))
        } else {
            // A perfect inspection shows its own text instead of a mark count, even when the count
            // is zero.
            val count = if (inspection.isPerfect) {
                stringResource(R.string.sw_act_perfect)
            } else {
                // The size is passed twice: once to choose the plural form and once as the format
                // argument.
                pluralStringResource(
                    R.plurals.sw_act_marks_count, inspection.marks.size, inspection.marks.size,
                )
            }
            // checkNotNull cannot fail here: signature is null only when inspection is null, and
            // this branch has an inspection.
            Text(
                stringResource(
                    R.string.sw_act_row_status, count, stringResource(checkNotNull(signature).actLabel()),
                ),
            )
        }
        // A null signature means there is no inspection yet, so the button offers to create one.
        // Signed and Outdated acts open for viewing, and every other state asks for a signature.
        val cta = when (signature) {
            null -> R.string.sw_act_create
            StudioSignatureState.Signed, StudioSignatureState.Outdated -> R.string.sw_act_open
            else -> R.string.sw_sign
        }
        InUCarButton(stringResource(cta), onOpen, style = InUCarButtonStyle.Text)
        actions()
    }
}
