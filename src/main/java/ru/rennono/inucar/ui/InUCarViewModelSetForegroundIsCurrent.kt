package ru.rennono.inucar.ui

import ru.rennono.inucar.ui.wiring.WiringScope

// Foreground work only counts while its wiring scope is still current.
internal fun foregroundIsCurrent(scope: WiringScope): () -> Boolean = scope::isCurrent
