package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.Composable
import ru.rennono.inucar.ui.shell.ShellRoute

/**
 * Точка подключения «Документов»: документы, журнал, заказ-наряды, напоминание о полисе,
 * европротокол.
 */
interface PapersWire {
  /**
   * These screens, Gate and rememberLock have no defaults, so every implementation must provide
   * them.
   */
  @Composable
  fun Documents(scope: WiringScope, vehicleId: String?, onBack: () -> Unit)

  @Composable
  fun JournalInfo(scope: WiringScope, vehicleId: String?, onBack: () -> Unit)

  @Composable
  fun WorkOrders(scope: WiringScope, vehicleId: String?, onBack: () -> Unit)

  @Composable
  fun PolicyReminder(scope: WiringScope, vehicleId: String?, recordId: String?, onBack: () -> Unit)

  /**
   * accident may be null, so the screen must handle having no accident.
   */
  @Composable
  fun Europrotocol(scope: WiringScope, incoming: ShellRoute.Accident?, onReadGuide: () -> Unit, onBack: () -> Unit)

  /// Гейт доступа к экрану аккаунта.
  @Composable
  fun Gate(title: String, onPause: () -> Unit, lockedHeader: @Composable () -> Unit, content: @Composable () -> Unit)

  /// Замок документов, привязанный к scope.
  @Composable
  fun rememberLock(scope: WiringScope): DocumentsLock

  /// Вызывается при выходе из scope. По умолчанию ничего не делает.
  fun onScopeExit(scope: WiringScope) {}

  /// Очищает данные аккаунта. По умолчанию ничего не делает.
  suspend fun purge(context: Context, accountId: String) {}

  /// По умолчанию просто показывает content.
  @Composable
  fun RootEffects(scope: WiringScope, content: @Composable () -> Unit) = content()
}
