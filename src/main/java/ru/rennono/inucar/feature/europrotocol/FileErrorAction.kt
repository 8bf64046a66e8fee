/*
 * Wraps PDF generation for the notice in state.perform with the file-error string.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import ru.rennono.inucar.R

internal suspend fun performFileErrorAction(
    state: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    isCurrent: () -> Boolean
) {
    // Сбой действия отображается как ошибка файла.
    state.perform(R.string.europrotocol_file_error) {
        // isCurrent is passed through unchanged to the PDF step.
        euroWizardMakePdf(state, context, notice, isCurrent)
    }
}
