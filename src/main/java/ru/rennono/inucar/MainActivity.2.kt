/*
 * MainActivity hosts the Compose UI for InUCarViewModel and passes everything from outside the
 * composition to that model: launch and new intents, keyboard shortcuts, lifecycle changes, and
 * outgoing Telegram and share links. dispatchIncoming handles each incoming intent once, then the
 * activity's own intent is replaced by a bare one so recreation does not replay it. When
 * euroAcceptanceDependencies() returns a value, the activity forces a Russian locale, skips
 * first-run language setup and exposes Compose test tags as resource ids. The sidebar's collapsed
 * flag is Compose state kept here and saved in the instance bundle.
 */
package ru.rennono.inucar

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.core.app.LocaleManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.util.Locale
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.notifications.LocalResultKind
import ru.rennono.inucar.feature.notifications.LocalResultNotice
import ru.rennono.inucar.feature.tryon.isTryOnLabDebug
import ru.rennono.inucar.feature.tryon.publicRenderShareUrl
import ru.rennono.inucar.feature.tryon.tryOnIdentifier
import ru.rennono.inucar.ui.InUCarContent
import ru.rennono.inucar.ui.InUCarTheme
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.ShellCanvas
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.SidebarShortcut
import ru.rennono.inucar.ui.shell.reminderRoute
import ru.rennono.inucar.ui.shell.shellDeviceWidthDp
import ru.rennono.inucar.ui.shell.sidebarShortcut
import ru.rennono.inucar.ui.shell.tryOnInvite
import ru.rennono.inucar.ui.wiring.StudioLinksWiring
import ru.rennono.inucar.ui.wiring.bindPermissions
import ru.rennono.inucar.ui.wiring.euroAcceptanceDependencies

class MainActivity : AppCompatActivity() {
    /**
     * The lazy delegate defers the provider lookup until first use, and the provider returns the
     * same InUCarViewModel instance across configuration changes.
     */
    private val model by lazy { ViewModelProvider(this)[InUCarViewModel::class.java] }
    /**
     * Because this is Compose state, flipping it recomposes InUCarContent; it is saved under
     * "inucar_sidebar_collapsed".
     */
    private var sidebarCollapsed by mutableStateOf(false)

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context before super means every resource lookup in this activity uses
        // the "ru" locale, whatever the device or app language is.
        val base = if (euroAcceptanceDependencies() != null) {
            newBase.createConfigurationContext(Configuration(newBase.resources.configuration).apply {
                setLocale(Locale.forLanguageTag("ru"))
            })
        } else {
            newBase
        }
        super.attachBaseContext(base)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wiring = euroAcceptanceDependencies()
        sidebarCollapsed = savedInstanceState?.getBoolean("inucar_sidebar_collapsed") == true
        // When the locale is forced, first-run language setup is skipped entirely, so its
        // "initialized" flag is not written either.
        if (wiring == null) initializeLanguage()
        model.setNavigationLocale(AppLanguage.forConfiguration(resources.configuration).tag)
        val permissions = bindPermissions(model)
        // Only a fresh creation dispatches the launch intent; after recreation it was already
        // handled, so it is only reset.
        if (savedInstanceState == null) dispatchIncoming(intent) else clearIncoming()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        lifecycleScope.launch {
            // Collection stops below RESUMED, so links open only while the activity is in front;
            // isCurrentTelegramLink drops emissions the model no longer treats as current.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.telegramLinks.collect { link ->
                    if (model.isCurrentTelegramLink(link)) openTelegram(link, model)
                }
            }
        }
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        val versionCode = packageInfo.versionCode
        // For example, versionName "1.4" with versionCode 27 gives "1.4 (27)"; a null versionName
        // makes the whole label null.
        val versionName = packageInfo.versionName?.let { "$it ($versionCode)" }
        setContent {
            val state by model.screen.collectAsStateWithLifecycle()
            InUCarTheme {
                val content: @Composable () -> Unit = {
                    InUCarContent(
                        screen = state,
                        model = model,
                        versionName = versionName,
                        permissions = permissions,
                        sidebarCollapsed = sidebarCollapsed,
                        onToggleSidebar = ::toggleSidebar,
                        onNewLook = ::openNewLook,
                    )
                }
                if (wiring == null) {
                    content()
                } else {
                    // testTagsAsResourceId makes Compose test tags visible as view resource ids to
                    // tools outside the app.
                    Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
                        content()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("inucar_sidebar_collapsed", sidebarCollapsed)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
        val shortcut = sidebarShortcut(event.keyCode, event.modifiers)
        val configuration = resources.configuration
        // This converts the window width from pixels to dp, e.g. 1600 px at density 2.0 gives 800
        // dp; ShellCanvas combines it with the device width to decide whether the sidebar layout
        // is active.
        val sidebar = window.decorView.width / resources.displayMetrics.density
        // A shortcut is consumed only on the first, unrepeated key-down, and only when the model
        // allows shortcuts and the sidebar is shown; every other case falls back to default
        // handling.
        if (shortcut == null || event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0 ||
            !model.allowsRegularShortcuts() ||
            !ShellCanvas.forWindow(sidebar.dp, shellDeviceWidthDp(configuration)).usesSidebar
        ) {
            return super.dispatchKeyShortcutEvent(event)
        }
        when (shortcut) {
            is SidebarShortcut.Select -> model.tapTab(shortcut.tab)
            SidebarShortcut.Toggle -> toggleSidebar()
            SidebarShortcut.NewLook -> openNewLook()
        }
        return true
    }

    private fun toggleSidebar() {
        sidebarCollapsed = !sidebarCollapsed
    }

    private fun openNewLook() {
        // The tap is skipped when TryOn is already selected, so the shortcut never re-taps the
        // current tab.
        if (model.navigation.value.selectedTab != AppTab.TryOn) model.tapTab(AppTab.TryOn)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchIncoming(intent)
    }

    private fun clearIncoming(incoming: Intent? = intent) {
        // The replacement has no action, data or regular extras, so a later recreation sees
        // nothing to dispatch.
        setIntent(Intent(this, MainActivity::class.java).also { replacement ->
            // Debug builds carry the try-on preview and garage extras over to the reset intent.
            if (!isTryOnLabDebug()) return@also
            // String extras come from the incoming intent first, then fall back to the current
            // intent, which is still the old one because setIntent has not run yet.
            debugPreviewExtras.forEach { key ->
                (incoming?.getStringExtra(key) ?: intent?.getStringExtra(key))?.let {
                    replacement.putExtra(key, it)
                }
            }
            debugGarageExtras.forEach { key ->
                val enabled = incoming?.takeIf { it.hasExtra(key) }?.getBooleanExtra(key, false) ?: intent?.getBooleanExtra(key, false) == true
                if (enabled) replacement.putExtra(key, true)
            }
        })
    }

    private fun dispatchIncoming(incoming: Intent) {
        // Clearing comes first, so the intent counts as consumed even when a branch below returns
        // early.
        clearIncoming(incoming)
        val reminder = incoming.getStringExtra("reminder_scope")
        when (incoming.action) {
            Intent.ACTION_VIEW -> {
                val url = incoming.dataString ?: return
                // Links are checked in a fixed order and the first match wins: public render
                // share, studio link, try-on invite, then a generic shell route.
                publicRenderShareUrl(url)?.let { publicUrl ->
                    lifecycleScope.launch { lifecycle.withResumed { openPublicRenderShare(publicUrl) } }
                    return
                }
                if (StudioLinksWiring.receiveLink(model.wiringScope(), url)) return
                tryOnInvite(url)?.let {
                    model.openInvite(it)
                    return
                }
                val route = ShellRoute.parse(url) ?: return
                val requestedOwner = incoming.getStringExtra("ru.rennono.inucar.tryon.notification_owner")
                if (route is ShellRoute.Render && requestedOwner != null) {
                    // An owner that fails tryOnIdentifier drops the link; a valid owner is
                    // lowercased and hashed with sha256, and the hash is passed in place of the
                    // reminder scope.
                    if (!tryOnIdentifier.matches(requestedOwner)) return
                    model.openRoute(route, sha256(requestedOwner.lowercase().toByteArray()))
                } else model.openRoute(route, reminder)
            }
            "ru.rennono.inucar.OPEN_LOCAL_REMINDER" -> if (reminder != null) {
                // Local reminders need reminder_scope; if the scope is missing or the destination
                // does not resolve, handling ends silently.
                model.openRoute(reminderDestination(incoming, incoming.getStringExtra("reminder_kind")) ?: return, reminder)
            }
            "ru.rennono.inucar.OPEN_SERVICE_LOG" -> {
                // Unlike local reminders, the service log opens even without reminder_scope,
                // passing null.
                model.openRoute(reminderDestination(incoming, "Service") ?: return, reminder)
            }
            "ru.rennono.inucar.OPEN_LOCAL_RESULT" -> if (reminder != null) {
                val notice = LocalResultNotice.parse(
                    incoming.getStringExtra("result_kind"),
                    incoming.getStringExtra("result_job"),
                ) ?: return
                // Only VehicleCheckReady results navigate; other parsed kinds are ignored.
                if (notice.kind == LocalResultKind.VehicleCheckReady) {
                    model.openRoute(ShellRoute.Check(notice.jobId), reminder)
                }
            }
            Intent.ACTION_MAIN -> if (
                incoming.getBooleanExtra("ru.rennono.inucar.OPEN_POLICY", false)
            ) {
                model.openRoute(ShellRoute.Policy(), reminder)
            }
        }
    }

    private fun reminderDestination(incoming: Intent, kind: String?): ShellRoute? {
        // An absent extra means no id, but an extra that is present yet not a readable string
        // makes the whole destination null.
        val vehicleId = if (incoming.hasExtra("reminder_vehicle_id")) {
            incoming.getStringExtra("reminder_vehicle_id") ?: return null
        } else null
        val recordId = if (incoming.hasExtra("reminder_record_id")) {
            incoming.getStringExtra("reminder_record_id") ?: return null
        } else null
        return reminderRoute(kind, vehicleId, recordId)
    }

    private fun openPublicRenderShare(url: String) {
        try {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(InUCarPalette.elevated.toArgb())
                        .build(),
                )
                .setShowTitle(true)
                .build()
                .launchUrl(this, Uri.parse(url))
        } catch (_: ActivityNotFoundException) {
            // A missing browser and a refused launch both show the same short toast instead of
            // crashing.
            Toast.makeText(this, R.string.papers_news_link_failed, Toast.LENGTH_SHORT).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.papers_news_link_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initializeLanguage() {
        val settings = getSharedPreferences("inucar_locale", MODE_PRIVATE)
        // The flag is written before the checks below, so this setup runs at most once per
        // install, even when it returns early.
        if (settings.getBoolean("initialized", false)) return
        settings.edit().putBoolean("initialized", true).apply()
        // An app locale already chosen through AppCompatDelegate is left as is.
        if (!AppCompatDelegate.getApplicationLocales().isEmpty) return
        val systemLocales = LocaleManagerCompat.getSystemLocales(this)
        // Null entries become empty tags, so the list keeps the system locale list's length.
        val tags = List(systemLocales.size()) { systemLocales[it]?.toLanguageTag().orEmpty() }
        val shell = getSharedPreferences("inucar_shell", MODE_PRIVATE)
        // Any of these stored files or keys counts as data from earlier use, which
        // AppLanguage.preferred weighs when picking the language.
        val existingData = filesDir.resolve("inucar_data").exists() || getSharedPreferences("inucar_profile", MODE_PRIVATE).contains("account_id") ||
            shell.contains("selected_tab") || shell.contains("welcome_seen")
        AppLanguage.preferred(tags, existingData).apply()
    }

    override fun onStart() {
        super.onStart()
        // Together with onStop, this marks the model as foreground exactly between start and stop.
        model.setForeground(true)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the permission is read again each time the activity
        // returns to the front.
        model.refreshReminderPermission()
    }

    override fun onStop() {
        model.setForeground(false)
        super.onStop()
    }

    private fun openTelegram(link: String, model: InUCarViewModel) {
        try {
            // A failed launch is reported to the model instead of being thrown.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: ActivityNotFoundException) {
            model.telegramBrowserFailed()
        } catch (_: SecurityException) {
            model.telegramBrowserFailed()
        }
    }
}
