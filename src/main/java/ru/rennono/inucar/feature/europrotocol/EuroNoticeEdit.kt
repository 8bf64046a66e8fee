/*
 * Adapts edit into a plain EuroNotice callback that reuses one state and draft for every notice.
 */
package ru.rennono.inucar.feature.europrotocol

private class EuroNoticeEdit(
    private val state: EuroWizardState,
    private val draft: EuroDraft,
) : (EuroNotice) -> Unit {
    override fun invoke(notice: EuroNotice) {
        edit(state, draft, notice)
    }
}
