package ru.rennono.inucar

import android.app.Application
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.trackProcessForeground

/**
 * Starts process-wide foreground tracking and then the account wiring.
 */
class InUCarApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Foreground tracking is installed before the account wiring starts.
        trackProcessForeground(this)
        // Application.onCreate runs once per process, so the account wiring is started once per
        // process.
        AccountWiring.start(this)
    }
}
