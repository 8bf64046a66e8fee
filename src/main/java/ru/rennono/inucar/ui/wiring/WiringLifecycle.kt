/*
 * Wires process-wide behaviour once: counts started activities to tell foreground from background,
 * gives background try-on work a session provider and a completion notifier, and binds the main
 * activity's runtime permission requests. startWiring sets TryOnBackground.sessionFor and starts
 * session restore, and later calls return at once. The provider suspends until the session state
 * leaves Restoring. Permission results come back through the view model.
 */
package ru.rennono.inucar.ui.wiring

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.tryon.TryOnBackground
import ru.rennono.inucar.feature.tryon.TryOnBackgroundSession
import ru.rennono.inucar.feature.tryon.TryOnCompletionKind
import ru.rennono.inucar.feature.tryon.post
import ru.rennono.inucar.ui.InUCarViewModel

/**
 * Guards startWiring so the provider and collectors are installed once; it is only read and
 * written inside that synchronized function.
 */
private var started = false
// Number of started activities; above zero means the process is in the foreground.
internal var startedActivities = 0

/**
 * Only start and stop callbacks change the count. Each extra call registers another callback, so
 * each start is counted once per registration.
 */
fun trackProcessForeground(application: Application) { application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks { override fun onActivityStarted(activity: Activity) { startedActivities++ }; override fun onActivityStopped(activity: Activity) { startedActivities-- }; override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit; override fun onActivityResumed(activity: Activity) = Unit; override fun onActivityPaused(activity: Activity) = Unit; override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit; override fun onActivityDestroyed(activity: Activity) = Unit }) }
/**
 * Only a Failed completion while no activity is started gives true. Any other kind, or foreground
 * true, gives false.
 */
internal fun shouldNotifyTryOn(kind: TryOnCompletionKind, foreground: Boolean): Boolean = !foreground && kind == TryOnCompletionKind.Failed
/**
 * SupervisorJob keeps one failed child from cancelling the others. The provider returns null when
 * no Active session remains after restoring or its account is not id. The completion callback
 * posts only if the active handle is still the same instance (===) and results may be posted; a
 * SecurityException from posting is dropped.
 */
@Synchronized fun startWiring(context: Context, sessions: SessionManager, restore: suspend () -> Unit) { if (started) return; started = true; val app = context.applicationContext; val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Background try-on work only gets a session for the account that is currently active.
    TryOnBackground.sessionFor = provider@{ id -> val handle = (sessions.state.first { it !is SessionState.Restoring } as? SessionState.Active)?.handle?.takeIf { it.accountId == id } ?: return@provider null; TryOnBackgroundSession(handle.lifetime, { sessions.token(handle) }, { seen, bad -> if (seen == id) AccountWiring.refreshAfter401(handle, bad) else null }, { result -> scope.launch { if (shouldNotifyTryOn(result.kind, startedActivities > 0)) { val current = (sessions.state.value as? SessionState.Active)?.handle; if (current === handle && ReminderScheduler.get(app).canPostResults()) try { result.post(ContextCompat.getContextForLanguage(app), Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)) } catch (ignored: SecurityException) { } } } }) }
    // Provider calls waiting on Restoring resume once restore moves the state on.
    scope.launch { restore() }
    // Each new active handle re-enqueues its account's pending try-on work. collectLatest cancels
    // an unfinished enqueue when the handle changes, so cancellation is rethrown; other errors are
    // dropped.
    scope.launch { sessions.state.map { (it as? SessionState.Active)?.handle }.distinctUntilChanged().collectLatest { handle -> if (handle == null || !handle.lifetime.isActive) return@collectLatest; try { TryOnBackground.enqueuePending(app, handle.accountId) } catch (cancelled: CancellationException) { throw cancelled } catch (ignored: Exception) { } } } }
/**
 * Registers with this activity as lifecycle owner, so it must run before the activity is started.
 * CAMERA resolves true without prompting when undeclared or already granted. Notifications prompt
 * only on API 33+ without a grant, and report the grant combined with scheduler.permitted().
 */
@Throws(PackageManager.NameNotFoundException::class)
fun MainActivity.bindPermissions(model: InUCarViewModel): PermissionRequests { val app = applicationContext; val camera = activityResultRegistry.register("frame.camera", this, ActivityResultContracts.RequestPermission()) { model.finishPermission(Manifest.permission.CAMERA, it) }; val reminder = activityResultRegistry.register("frame.notifications", this, ActivityResultContracts.RequestPermission()) { model.refreshReminderPermission(); model.finishPermission(Manifest.permission.POST_NOTIFICATIONS, it) }; val declared = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty(); return PermissionRequests({ result -> if (Manifest.permission.CAMERA !in declared || ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) result(true) else model.launchPermission(Manifest.permission.CAMERA, result) { camera.launch(Manifest.permission.CAMERA) } }, { result -> val scheduler = ReminderScheduler.get(app); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) model.launchPermission(Manifest.permission.POST_NOTIFICATIONS, { result(it && scheduler.permitted()) }) { scheduler.recordPermissionRequest(); reminder.launch(Manifest.permission.POST_NOTIFICATIONS) } else result(scheduler.permitted()) }) }
