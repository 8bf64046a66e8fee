/*
 * Bundles the reminder settings state flags with the callbacks for enabling, details and
 * dismissal.
 */
package ru.rennono.inucar.feature.papers.documents

data class ReminderControls(
    val enabled: Boolean,
    val details: Boolean,
    val asking: Boolean,
    val denied: Boolean,
    val failed: Boolean,
    val onEnable: (Boolean) -> Unit,
    val onDetails: (Boolean) -> Unit,
    val dismiss: () -> Unit
)
