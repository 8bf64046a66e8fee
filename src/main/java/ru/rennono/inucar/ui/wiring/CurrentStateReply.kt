package ru.rennono.inucar.ui.wiring

/** Отвечает, актуален ли сейчас экран сервиса. */
internal class CurrentStateReply(
    private val reply: (Boolean) -> Unit,
    private val scope: WiringScope,
) : () -> Unit {
    /**
     * The reply receives the state read at invocation time, not at construction.
     */
    override fun invoke() {
        reply(scope.isCurrent())
    }
}
