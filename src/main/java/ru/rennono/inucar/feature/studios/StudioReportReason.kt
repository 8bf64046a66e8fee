/*
 * Defines the reasons a studio report can give. Each reason pairs the string sent over the wire
 * with a label resource.
 */
package ru.rennono.inucar.feature.studios

import androidx.annotation.StringRes
import ru.rennono.inucar.R

enum class StudioReportReason(val wire: String, @param:StringRes val label: Int) {
    Spam("spam", R.string.studios_report_spam),
    Inappropriate("inappropriate", R.string.studios_report_inappropriate),
    Fraud("fraud", R.string.studios_report_fraud),
    Other("other", R.string.studios_report_other),
}
