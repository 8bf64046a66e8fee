/*
 * Groups a root directory, a SessionManager and a suspending call producing an EmailCodeStart.
 */
package ru.rennono.inucar.ui.wiring

import java.io.File

import ru.rennono.inucar.data.EmailCodeStart
import ru.rennono.inucar.data.SessionManager

class EuroAcceptanceDependencies(
    val root: File,
    val sessions: SessionManager,
    val startEmail: suspend () -> EmailCodeStart,
)
