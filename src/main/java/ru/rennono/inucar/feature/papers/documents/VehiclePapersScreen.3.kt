/*
 * Hosts a papers shelf screen in Compose. It keeps a saveable route, builds a repository, an
 * archive and a per-visit state from a shared PapersVisits view model, and hands them to
 * PapersShelfContent behind PapersLock. An open editor lives in the visit instead of the saved
 * route, and navigatePapers decides which of the two a route goes to. A disposable effect installs
 * a tab-switch guard and closes the visit when the shelf is left for good.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid
import ru.rennono.inucar.ui.wiring.WiringScope

@Composable
internal fun PapersShelf(
    scope: PapersShelfScope,
    records: LocalRecords,
    vehicleId: String?,
    ordersOnly: Boolean,
    openPolicy: Boolean,
    showRussianServices: Boolean,
    policyRecordId: String?,
    wiring: WiringScope?,
    root: Int,
    rootBack: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // With openPolicy the shelf starts on the large policy page for policyRecordId; otherwise it
    // starts on the plain shelf.
    val initial = if (openPolicy) PaperRoute.Large(RoadType.POLICY, policyRecordId) else PaperRoute.Shelf
    // The shelf route is saved and restored through the scope's route saver.
    val saver = remember(scope) { Saver<PaperRoute, Any>(save = { savePapersShelfRoute(scope, it) }, restore = { restorePapersShelfRoute(scope, it as List<String>) }) }
    // Holds only non-edit routes, because navigatePapers never writes an Edit route here.
    val state = rememberSaveable(scope, stateSaver = saver) { mutableStateOf(initial) }
    // Identifies this shelf's visit in PapersVisits across recreation.
    val role = rememberSaveable { UUID.randomUUID().toString() }
    // Rebuild the repository, archive and visit whenever the records or the wiring generation change.
    key(records, wiring?.generation) {
        val repository = remember { PapersRepository(records, vehicleId) }
        val archive = remember { LocalAccidentArchive(context, records) }
        val canonicalVehicle = remember { vehicleId?.let(::tryOnCanonicalUuid) }
        val activity = LocalActivity.current
        val visitStore: PapersVisits = viewModel(factory = viewModelFactory { initializer { PapersVisits() } })
        // The key includes role, so two shelves with equal inputs still get separate visits. A
        // change to any input gives a new key and therefore a fresh visit.
        val shelfKey = remember(role, wiring?.generation, records, vehicleId, ordersOnly, openPolicy) {
            PapersVisitKey(role, wiring?.generation, records, vehicleId, ordersOnly, openPolicy)
        }
        val visit = remember(visitStore, shelfKey) { visitStore.visit(shelfKey) }
        val editor = visit.editor
        // An open editor overrides the saved route; once the editor is cleared, the saved route
        // shows again.
        val route = editor ?: state.value
        // Captured once per visit, so the guard and the close check both refer to the tab that was
        // selected when the visit began.
        val routeTab = remember(visit) { wiring?.model?.navigation?.value?.selectedTab }
        val picker = visit.picker
        // While this shelf's tab is known, switching away from it is guarded as long as an editor
        // draft has unsaved work or a camera request is pending.
        DisposableEffect(visitStore, shelfKey, activity) {
            val hostGuard = if (routeTab != null && wiring != null) {
                wiring.model.guardTabEditor(wiring.generation, routeTab) {
                    (visit.editor?.draft?.hasUnsavedWork() == true) || picker.requestingCamera
                }
            } else null
            onDispose {
                // Removes the tab guard that was registered above.
                hostGuard?.invoke()
                val tabStillSelected = wiring == null || wiring.model.navigation.value.selectedTab == routeTab
                // During a configuration change, or after the user has moved to another tab, the
                // visit is left open instead of being closed.
                if (activity?.isChangingConfigurations != true && tabStillSelected) visitStore.close(shelfKey)
            }
        }
        val launch = paperPickerLaunch(picker)
        val draftPicker = { draft: PaperDraft, slot: String, kind: PaperPickerKind ->
            shelfPickerAction(context, wiring, picker, picker, visit, launch, draft, slot, kind)
        }
        // The policy title shows only while the route still equals the initial policy route. After
        // any navigation, the root title is used.
        val shelfTitle = stringResource(if (openPolicy && route == initial) R.string.papers_policy else root)
        PapersLock(shelfTitle, {}, { PapersHeader(root, rootBack, onBack) }) { ready, continueRecovery ->
                PapersShelfContent(repository, openPolicy, policyRecordId, route, initial, onBack, visit, state, archive, canonicalVehicle, root, rootBack, ordersOnly, showRussianServices, draftPicker, launch, picker, vehicleId, wiring, ready, continueRecovery)
        }
    }
}

/**
 * For example, going from Shelf to Edit sets visit.editor and leaves state at Shelf. Any later
 * non-edit route clears the editor and replaces state.
 */
internal fun navigatePapers(visit: PapersVisit, state: MutableState<PaperRoute>, route: PaperRoute) {
    val editor = route as? PaperRoute.Edit
    visit.editor = editor
    if (editor == null) state.value = route
}
