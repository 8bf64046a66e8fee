/*
 * Exposes InUCarViewModel.tapTab as a bound one-argument function object, so tab selection can be
 * passed as a plain AppTab lambda carrying reflection metadata.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.rennono.inucar.ui.shell.AppTab

private class TapTabReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ InUCarViewModel::class.java,
    /* name = */ "tapTab",
    /* signature = */ "tapTab(Lru/rennono/inucar/ui/shell/AppTab;)V",
    /* flags = */ 0,
), Function1<AppTab, Unit> {
    override fun invoke(tab: AppTab) {
        (receiver as InUCarViewModel).tapTab(tab)
    }
}
