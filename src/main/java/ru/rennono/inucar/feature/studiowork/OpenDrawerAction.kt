/*
 * Wraps a DrawerState as a suspending scope lambda that opens the drawer when run.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class OpenDrawerAction(
    private val drawer: DrawerState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawer.open()
    }
}
