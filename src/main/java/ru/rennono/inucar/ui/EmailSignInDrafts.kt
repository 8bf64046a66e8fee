/*
 * A ViewModel keeping one email draft; obtain reuses it for a matching presentation id, ignoring
 * the new address, else replaces it.
 */
package ru.rennono.inucar.ui

import androidx.lifecycle.ViewModel

internal class EmailSignInDrafts : ViewModel() {
    private var active: EmailSignInDraft? = null

    fun obtain(presentationId: String, address: String): EmailSignInDraft {
        val current = active?.takeIf { it.presentationId == presentationId }
        return current ?: EmailSignInDraft(presentationId, address).also { active = it }
    }

    fun release(draft: EmailSignInDraft) {
        // A stale draft never clears its replacement.
        if (active === draft) active = null
    }
}
