package ru.rennono.inucar.ui.shell

import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMembership

// Локальное состояние участника студии на время сессии:
// `joined` — только что оформленное членство, `confirmed` — членство подтверждено,
// остальные поля описывают фазу оформления и чтения книги текущего членства.
internal data class StudioMemberState(
    val membership: StudioMembership? = null,
    val visible: Boolean = false,
    val joining: Boolean = false,
    val loading: Boolean = false,
    val book: StudioMemberBook? = null,
    val error: Int? = null,
    val remainingRubles: Long? = null,
    val notice: Int? = null,
    val joined: StudioMembership? = null,
    val confirmed: Boolean = false,
)
