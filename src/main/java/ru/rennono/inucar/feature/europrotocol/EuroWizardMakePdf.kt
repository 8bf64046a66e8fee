/*
 * Builds the protocol PDF on the euroDisk context and stores the result in the wizard state.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import kotlinx.coroutines.withContext

internal suspend fun euroWizardMakePdf(state: EuroWizardState,
    context: Context, notice: EuroNotice, isCurrent: () -> Boolean,
) {
    val pdf = withContext(euroDisk) {
        makeEuroPdf(context, notice, isCurrent)
    }
    // If generation throws, for example on cancellation, this line is skipped and pdf is not
    // assigned.
    state.pdf = pdf
}
