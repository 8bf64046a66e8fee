/*
 * Lists the actions offered for a studio document, each with its label's string resource.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.annotation.StringRes

import ru.rennono.inucar.R

enum class StudioDocumentAction(@StringRes val label: Int) {
    view(R.string.sw_document_view),
    print(R.string.sw_document_print),
    share(R.string.sw_document_send),
}
