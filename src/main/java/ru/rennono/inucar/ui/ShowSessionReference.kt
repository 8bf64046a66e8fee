/*
 * Function reference bound to an InUCarViewModel receiver; invoking it forwards each SessionState
 * to that model's showSession.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.rennono.inucar.data.SessionState

@Suppress("FunctionName")
internal class ShowSessionReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, InUCarViewModel::class.java, "showSession", "showSession(Lru/rennono/inucar/data/SessionState;)V", 0), Function1<SessionState, Unit> {

    /**
     * Casts on every call, so a receiver that is not a view model throws here.
     */
    override fun invoke(p1: SessionState) {
        (this.receiver as InUCarViewModel).showSession(p1)
    }
}
