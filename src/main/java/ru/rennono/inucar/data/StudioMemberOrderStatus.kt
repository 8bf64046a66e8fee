package ru.rennono.inucar.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Статус заказ-наряда: `New` → `InWork` (в работе) → `Ready` (готов) → `Issued` (выдано). */
@Serializable
enum class StudioMemberOrderStatus(val wireName: String, val rank: Int) {
    @SerialName("new")
    New("new", 1),

    @SerialName("inWork")
    InWork("inWork", 0),

    @SerialName("ready")
    Ready("ready", 2),

    @SerialName("issued")
    Issued("issued", 3);

    /** Следующий статус или `null`, если перехода нет. `Issued` доступен только не мастеру
     *  и только при `remaining <= 0`. */
    fun next(role: StudioMemberRole, remaining: Long?): StudioMemberOrderStatus? = when (this) {
        InWork -> Ready
        // A null remaining blocks issuing, just as a positive one does.
        Ready -> if (role != StudioMemberRole.Master && remaining != null && remaining <= 0L) {
            Issued
        } else null
        // Issued is terminal.
        Issued -> null
        New -> InWork
    }
}
