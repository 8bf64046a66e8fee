package ru.rennono.inucar.ui.shell

import androidx.compose.runtime.mutableStateMapOf

/**
 * Tracks the route controllers and open editors of every tab for one shell
 * generation, so the shell can tell whether leaving a tab or rebuilding it would
 * lose unsaved work.
 */
internal class TabControllers {
    private var currentGeneration: String? = null
    private val controllers =
        mutableStateMapOf<Pair<String, AppTab>, TabRouteController>()

    /**
     * Open form editors. The `Any` handle itself is the unique identity, so two
     * equal editors in different tabs cannot collide.
     */
    private val openEditors = mutableStateMapOf<Any, Pair<AppTab, () -> Boolean>>()

    /**
     * A discarded live controller may have retained text, an unpublished draft,
     * or an incomplete search. Keep that fact until the same generation ends;
     * otherwise removing its route would make a language change look safe.
     */
    private val detachedDrafts = mutableSetOf<AppTab>()

    /**
     * Registration is always the freshest writer for one generation/tab. The
     * returned disposer is identity-guarded, so a retired composition cannot
     * remove a replacement tab controller.
     */
    fun register(
        generation: String,
        tab: AppTab,
        controller: TabRouteController,
    ): () -> Unit {
        ensureGeneration(generation)
        val key = generation to tab
        controllers[key] = controller
        // The new controller now answers for the tab, so a draft left by its predecessor is no
        // longer counted separately.
        detachedDrafts.remove(tab)
        return {
            // The identity check makes a disposer from a replaced controller do nothing, so it
            // cannot remove or mark the newer controller registered under the same key.
            if (controllers[key] === controller) {
                // Record the risk before removing the route. Otherwise tabsWithUnsavedWork would
                // lose the draft once the controller is gone.
                if (generation == currentGeneration && controller.hasLanguageChangeRisk()) {
                    detachedDrafts.add(tab)
                }
                controllers.remove(key)
            }
        }
    }

    /** Register a local form editor under a fresh identity token. */
    fun guardEditor(
        generation: String,
        tab: AppTab,
        hasUnsavedWork: () -> Boolean,
    ): () -> Unit {
        ensureGeneration(generation)
        val token = Any()
        openEditors[token] = tab to hasUnsavedWork
        return { openEditors.remove(token) }
    }

    /** Forgets the generation together with all its controllers, editors and drafts. */
    fun clear() {
        currentGeneration = null
        controllers.clear()
        openEditors.clear()
        detachedDrafts.clear()
    }

    private fun hasDirtyEditor(tab: AppTab): Boolean = openEditors.values.any { (ownerTab, hasUnsavedWork) ->
        ownerTab == tab && hasUnsavedWork()
    }

    private fun ensureGeneration(generation: String) {
        if (generation != currentGeneration) {
            // Switching generation drops every controller, editor and draft of the previous one.
            // Their disposers then find nothing to remove.
            clear()
            currentGeneration = generation
        }
    }

    fun allowsLeaving(
        generation: String,
        tab: AppTab,
    ): Boolean = controllers[generation to tab]?.hasUnsavedWork() != true &&
        (generation != currentGeneration || !hasDirtyEditor(tab))

    /**
     * All tabs that a language change would put at risk: tabs with a dirty open
     * editor, tabs whose live controller reports a risk, and tabs whose retired
     * controller left a draft in `detachedDrafts`.
     */
    fun tabsWithUnsavedWork(generation: String): Set<AppTab> {
        if (generation != currentGeneration) return emptySet()
        val result = mutableSetOf<AppTab>()
        for (tab in AppTab.entries) {
            val controllerAtRoot = controllers[generation to tab]
            // A live controller's own report replaces the retained draft flag. detachedDrafts
            // counts only while no controller sits at the tab.
            if (hasDirtyEditor(tab) ||
                if (controllerAtRoot != null) {
                    controllerAtRoot.hasLanguageChangeRisk()
                } else {
                    tab in detachedDrafts
                }
            ) {
                result += tab
            }
        }
        return result
    }

    /** Re-tapping a safe top-level tab pops it back to its root. */
    fun popToRoot(
        generation: String,
        tab: AppTab,
    ): Boolean {
        // Returns false without popping when leaving the tab would lose work.
        if (!allowsLeaving(generation, tab)) return false
        controllers[generation to tab]?.popToRoot()
        return true
    }
}
