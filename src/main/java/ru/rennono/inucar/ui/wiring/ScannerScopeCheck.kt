package ru.rennono.inucar.ui.wiring

// Gate the scanner checks before it delivers a result: true only while the
// wiring scope is still current.
internal fun scannerScopeCheck(scope: WiringScope): () -> Boolean = { scope.isCurrent() }
