/*
 * Clears the scanned QR result when this leaves composition or lastActivity changes.
 */
package ru.rennono.inucar.feature.europrotocol

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun EuroScanDispose(
    lastActivity: Activity?,
    clearQr: EuroScanResultState,
    scannedQrCode: String
) {
    DisposableEffect(lastActivity) {
        onDispose {
            // Skipped during configuration changes such as rotation, so the scan survives the
            // activity being recreated.
            if (lastActivity?.isChangingConfigurations == true) {
                return@onDispose
            }

            clearQr.clear(scannedQrCode)
        }
    }
}
