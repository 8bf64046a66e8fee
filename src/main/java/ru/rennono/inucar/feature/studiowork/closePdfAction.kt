package ru.rennono.inucar.feature.studiowork

/**
 * Действие закрытия PDF-просмотра.
 */
internal fun closePdfAction(state: StudioWorkspaceState): () -> Unit = state::closePdf
