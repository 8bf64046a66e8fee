package ru.rennono.inucar.feature.papers.documents

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.TabNavigation
import ru.rennono.inucar.ui.wiring.WiringScope

private class PapersShelfOnDispose(
    private val removeGuard: (() -> Unit)?,
    private val wiring: WiringScope?,
    private val editingTab: AppTab?,
    private val activity: Activity?,
    private val visits: PapersVisits,
    private val visitKey: PapersVisitKey,
) : DisposableEffectResult {
    override fun dispose() {
        // The guard is removed on every dispose, even when the visit stays open.
        removeGuard?.invoke()
        // While the wiring is current and another tab is selected, the visit stays open.
        val wiringValue = wiring
        if (wiringValue?.isCurrent() == true && editingTab != null) {
            // Assumes tab navigation; any other navigation value throws ClassCastException here.
            val selected = (wiringValue.model.navigation.value as TabNavigation).selectedTab
            if (selected != editingTab) return
        }
        // A configuration change keeps the visit for the recreated screen.
        if (activity?.isChangingConfigurations == true) return
        // Reached only when neither earlier check kept the visit open.
        visits.close(visitKey)
    }
}
