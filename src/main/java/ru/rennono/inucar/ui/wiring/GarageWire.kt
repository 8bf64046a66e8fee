package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.Composable
import ru.rennono.inucar.feature.service.ServiceVinStatus

/**
 * Точка подключения «Гаража»: экран гаража, статус VIN.
 */
interface GarageWire {
  /**
   * Has no default, so every implementation must supply the garage screen.
   */
  @Composable
  fun Garage(scope: WiringScope, vehicleId: String?, onBack: () -> Unit)

  /**
   * Default does nothing, so the VIN is not refreshed unless this is overridden.
   */
  suspend fun refreshVin(scope: WiringScope, vehicleId: String, vin: String) {}

  /**
   * Default null means no status is known, and callers must handle null.
   */
  @Composable
  fun vinStatus(scope: WiringScope, vehicleId: String, vin: String): ServiceVinStatus? = null

  @Composable
  fun RootEffects(scope: WiringScope) {}

  /// Очищает данные аккаунта. По умолчанию ничего не делает.
  suspend fun purge(context: Context, accountId: String) {}

  @Composable
  fun Privacy(scope: WiringScope, onBack: () -> Unit) {}
}
