package ru.rennono.inucar.ui.wiring

// Permission requesters handed to the wiring; each reports the grant result to
// its callback. The defaults report a denial.
class PermissionRequests(
    val camera: ((Boolean) -> Unit) -> Unit = { it(false) },
    val notifications: ((Boolean) -> Unit) -> Unit = { it(false) },
)
