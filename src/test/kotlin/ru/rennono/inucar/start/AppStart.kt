package ru.rennono.inucar.start

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.stubs.StandIn

/**
 * What a phone does before MainActivity: the stand-in backend is up, and the manifest's
 * androidx.startup provider brings up WorkManager (Robolectric doesn't create providers itself).
 */
object AppStart {
    fun bringUp() {
        StandIn.start()
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.rennono.inucar.androidx-startup")
        }
    }

    /**
     * A fresh process with no stored session: Robolectric keeps one JVM (and its singletons) for all
     * tests, so the process-wide ones are dropped as a new process would start without them.
     */
    fun freshInstall() {
        newProcess()
        runBlocking {
            SessionStore(ApplicationProvider.getApplicationContext<Context>()).apply { clear(); clearMarker() }
        }
    }

    /**
     * The process ends; the stored session stays. The next view model starts the account wiring
     * again, as InUCarApplication does in a new process.
     */
    fun newProcess() {
        drop("ru.rennono.inucar.ui.wiring.AccountWiring", "instance")
        drop("ru.rennono.inucar.ui.wiring.WiringLifecycleKt", "started", false)
        drop("ru.rennono.inucar.feature.notifications.ReminderScheduler", "instance")
    }

    private fun drop(type: String, field: String, value: Any? = null) {
        Class.forName(type).getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    /** Every text on the activity's Compose roots, in tree order. */
    fun texts(root: View): List<String> = composeRoots(root).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) } else emptyList())

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }
}
