package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.tryon.TryOnStudioEntry
import ru.rennono.inucar.ui.shell.PendingRoute

/** RU: точка входа в примерочную. [Resume] — продолжение по маршруту,
 *  [Studio] — вход из студии с переходом в аккаунт, [Personal] — личная
 *  примерочная. */
sealed interface TryOnEntry {
    /**
     * Resume and Studio compare by identity; only Personal, a data object, has structural
     * equality.
     */
    class Resume(val event: PendingRoute) : TryOnEntry
    class Studio(val entry: TryOnStudioEntry, val onOpenAccount: () -> Unit) : TryOnEntry
    data object Personal : TryOnEntry
}
