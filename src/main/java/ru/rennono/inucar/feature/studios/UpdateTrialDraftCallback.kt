/*
 * Forwards a possibly null TrialField and a draft transform to updateTrialDraft, leaving both
 * unchanged.
 */
package ru.rennono.inucar.feature.studios

private class UpdateTrialDraftCallback(
    private val model: StudiosViewModel,
) : (TrialField?, (StudioTrialDraft) -> StudioTrialDraft) -> Unit {
    override fun invoke(
        field: TrialField?,
        transform: (StudioTrialDraft) -> StudioTrialDraft,
    ) {
        model.updateTrialDraft(field, transform)
    }
}
