package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.Composable
import ru.rennono.inucar.feature.service.ServiceVehicleHint

/** RU: зона примерочной. Реализации по умолчанию ничего не делают. */
interface TryOnWire {
    @Composable fun RootEffects(scope: WiringScope) {}

    /** Локальная очистка данных аккаунта. */
    suspend fun purge(context: Context, accountId: String) {}

    /**
     * A null hint by default means no vehicle is suggested.
     */
    @Composable fun rememberVehicleHint(scope: WiringScope): ServiceVehicleHint? = null
    /**
     * TryOn is the only member without a default, so every implementation must provide it.
     */
    @Composable fun TryOn(scope: WiringScope, entry: TryOnEntry, onBack: () -> Unit)

    /** Вызывается, когда сессия готова. */
    suspend fun sessionReady(scope: WiringScope) {}
}
