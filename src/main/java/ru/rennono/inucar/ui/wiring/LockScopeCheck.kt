package ru.rennono.inucar.ui.wiring

// Scope check handed to the lock's authentication: true only while the
// wiring scope is still current.
internal fun lockScopeCheck(scope: WiringScope): () -> Boolean = { scope.isCurrent() }
