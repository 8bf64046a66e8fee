/*
 * Sealed routes let a when over PaperRoute cover every screen case without an else branch.
 */
package ru.rennono.inucar.feature.papers.documents

import java.util.UUID

/**
 * Замкнутый набор открываемых экранов документов: активен ровно один маршрут.
 */
sealed interface PaperRoute {
    data object Shelf : PaperRoute

    data object Storage : PaperRoute

    /**
     * Carries the draft and another route, which is Shelf unless one is passed.
     */
    data class Edit(
        val draft: PaperDraft,
        val previous: PaperRoute = Shelf,
    ) : PaperRoute

    data class Order(val recordKey: String) : PaperRoute

    data class Notice(val id: UUID) : PaperRoute

    /**
     * documentId is null unless one is given.
     */
    data class Large(val type: RoadType, val documentId: String? = null) : PaperRoute
}
