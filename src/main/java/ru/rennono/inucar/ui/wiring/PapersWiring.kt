package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ru.rennono.inucar.feature.europrotocol.EuroDocumentScanner

// Document scanner for the papers pages; null when the build provides none.
val LocalPaperDocumentScanner = staticCompositionLocalOf<EuroDocumentScanner?> { null }
