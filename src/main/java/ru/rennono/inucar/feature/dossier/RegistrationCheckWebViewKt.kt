package ru.rennono.inucar.feature.dossier

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceResponse
import android.webkit.WebStorage

import java.io.ByteArrayInputStream

import kotlin.jvm.Volatile

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonPrimitive

/** Maximum time to wait for WebView to confirm the storage cleanup. */
private const val PROFILE_CLEANUP_TIMEOUT_MS = 2_000L

/** Preference key marking that the registration profile may still hold site data. */
private const val PROFILE_USED = "profile_used"

/** The registration view currently attached, if any; it must be released before its storage is cleared. */
internal var activeRegistrationView: RegistrationWebView? = null
/**
 * Non-null only while a clear is in flight; callbacks compare against it by identity so a stale
 * one cannot finish a newer clear.
 */
private var registrationDataCleanup: CompletableDeferred<Unit>? = null

/** Whether the service worker client lets allowed registration requests through. */
@Volatile internal var registrationServiceWorkerAllowed: Boolean = false

internal val registrationServiceWorkerClient: RegistrationServiceWorkerClient by lazy {
    RegistrationServiceWorkerClient()
}

internal fun registrationPreferences(context: Context) =
    context.getSharedPreferences("inucar_registration_check", Context.MODE_PRIVATE)

/** Whether the registration profile may still hold site data that has not been cleared. */
fun registrationProfileUsed(context: Context): Boolean =
    registrationPreferences(context).getBoolean(PROFILE_USED, false)

/**
 * Clears WebView storage and cookies if the registration profile was used.
 *
 * When the active view cannot be released, nothing is cleared and the profile flag stays set.
 */
fun clearRegistrationSiteData(context: Context) {
    if (!registrationProfileUsed(context)) return

    // An attached view has to give up its page before the storage under it can be cleared.
    val view = activeRegistrationView
    // If the view refuses release, the flag stays set and a later call retries.
    if (view != null && !view.releaseForCleanup()) return

    clearRegistrationStorage(context.applicationContext)
}

/** Starts clearing the previous profile and waits until a pending cleanup has finished. */
suspend fun prepareRegistrationProfile(context: Context) {
    // A failing clear must not keep the caller from waiting on a cleanup already in flight.
    runCatching { clearRegistrationSiteData(context) }
    registrationDataCleanup?.await()
}

private fun clearRegistrationStorage(context: Context) {
    // At most one clear runs at a time; callers wait on the existing deferred instead.
    if (registrationDataCleanup != null || !registrationProfileUsed(context)) return

    val mainHandler = Handler(Looper.getMainLooper())
    val deferred = CompletableDeferred<Unit>()
    registrationDataCleanup = deferred
    try {
        // postDelayed returns false when the main looper is quitting; the clear then ends at once
        // as incomplete, so awaiters never hang.
        if (!mainHandler.postDelayed(
                { finishRegistrationStorageClear(deferred, context, completed = false) },
                PROFILE_CLEANUP_TIMEOUT_MS,
            )
        ) {
            finishRegistrationStorageClear(deferred, context, completed = false)
            return
        }
        // Service worker requests go through the blocking client while storage is deleted.
        ServiceWorkerController.getInstance().setServiceWorkerClient(registrationServiceWorkerClient)
        WebStorage.getInstance().deleteAllData()
        val cookies = CookieManager.getInstance()
        // The profile flag is only cleared once the cookies were removed and flushed before the timeout.
        cookies.removeAllCookies { _ ->
            if (registrationDataCleanup === deferred) {
                val flushed = runCatching { cookies.flush() }.isSuccess
                finishRegistrationStorageClear(deferred, context, completed = flushed)
            }
        }
    } catch (_: Throwable) {
        // Any failure ends the clear as incomplete, leaving the profile flag set for a retry.
        finishRegistrationStorageClear(deferred, context, completed = false)
    }
}

private fun finishRegistrationStorageClear(
    deferred: CompletableDeferred<Unit>,
    context: Context,
    completed: Boolean,
) {
    // Timeout, cookie callback and failure race; only the first of them finishes the clear.
    if (registrationDataCleanup !== deferred) return
    if (completed) {
        runCatching { registrationPreferences(context).edit().remove(PROFILE_USED).apply() }
    }
    // Reset before completing, so a resumed awaiter may start a new clear.
    registrationDataCleanup = null
    deferred.complete(Unit)
}

/** Posts [cleanup] to the main thread; it is skipped if another view has become active meanwhile. */
fun postRegistrationProfileCleanup(cleanup: () -> Unit) {
    // Captured when posting; the check below runs later on the main thread.
    val expected = activeRegistrationView
    runCatching {
        Handler(Looper.getMainLooper()).post {
            if (activeRegistrationView === expected || activeRegistrationView == null) cleanup()
        }
    }
}

internal fun postRegistrationStorageCleanup(context: Context) {
    postRegistrationProfileCleanup { runCatching { clearRegistrationStorage(context) } }
}

/**
 * An empty 403 response, used to refuse a request outright.
 */
internal fun blockedRegistrationRequest(): WebResourceResponse =
    WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Blocked",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0))
    )

/**
 * Hosts are JSON-encoded so any name is a safe JS string. Only https without an explicit port
 * passes, on a listed host or its subdomain: for host h, "x.h" matches but "xh" does not.
 */
private val registrationScriptGuard = """
    const hosts = ${registrationHosts.joinToString(prefix = "[", postfix = "]") {
        JsonPrimitive(it).toString()
    }};
    if (location.protocol !== 'https:' || location.port ||
        !hosts.some(host => location.hostname === host || location.hostname.endsWith('.' + host))) return null;
    const isCheckPage = /^\/check\/auto\/?$/.test(location.pathname);
""".trimIndent()

/**
 * Selectors go from exact to loose; one is used only if it matches exactly one visible text or
 * search input unrelated to a captcha.
 */
private val vinFieldScript = """
const selectors = [
    'input[name="vin" i], input[id="vin" i]',
    'input[id*="vin" i], input[name*="vin" i]',
    'input[placeholder*="VIN" i], input[aria-label*="VIN" i]'
];
let field;
for (const selector of selectors) {
    const fields = Array.from(document.querySelectorAll(selector)).filter(input =>
        input.getClientRects().length && getComputedStyle(input).visibility === 'visible' &&
        ['text', 'search'].includes(input.type) &&
        !/captcha|capcha|капч/i.test([input.id, input.name, input.placeholder].join(' ')) &&
        !input.closest('[id*="captcha" i], [class*="captcha" i]'));
    if (fields.length !== 1) continue;
    field = fields[0];
    break;
}
""".trimIndent()

/**
 * Page text is cut to 24000 characters. Each marker block is widened to the largest ancestor that
 * stays within the limit, holds no controls or other marker, or is a result container; the Set
 * drops duplicates.
 */
internal val registrationResultScript: String = """
    (() => {
        $registrationScriptGuard
        const limit = 24000;
        const text = (document.body?.innerText || '').trim().slice(0, limit);
        if (!isCheckPage) return { text };
        $vinFieldScript
        if (!field) return { text };
        const markers = [
            /сведения\s+о\s+периодах\s+регистрации/i, /(?:информация|сведения)\s+о\s+дтп/i, /розыск/i, /ограничени/i
        ];
        const controls = 'button, input, textarea, select, [role="button"], [id*="captcha" i], [class*="captcha" i]';
        const blocks = document.querySelectorAll('section, article, div, p, span, li, td, th, dt, strong, h1, h2, h3, h4, h5, h6');
        const visibleText = node => {
            if (!node.getClientRects().length || node.closest(controls) || getComputedStyle(node).visibility !== 'visible') return '';
            for (let ancestor = node; ancestor && ancestor !== document.body; ancestor = ancestor.parentElement) {
                if (getComputedStyle(ancestor).opacity === '0') return '';
            }
            return (node.innerText || '').trim();
        };
        const results = new Set();
        for (const node of blocks) {
            let text = visibleText(node);
            if (!text || text.length > limit) continue;
            const marker = markers.find(pattern => pattern.test(text));
            if (!marker || node.querySelector(controls)) continue;
            if (Array.from(node.children).some(child => marker.test(visibleText(child)))) continue;
            if (/^[\s«]*(проверка|получение сведений|запросить|нажмите|введите)(?:[\s»]|$)/i.test(text)) continue;
            for (let parent = node.parentElement; parent && parent !== document.body; parent = parent.parentElement) {
                const bigger = visibleText(parent);
                if (!bigger || bigger.length > limit || parent.querySelector(controls)) break;
                if (markers.some(other => other !== marker && other.test(bigger))) break;
                text = bigger;
                if (parent.matches('section, article, [class*="result" i], [id*="result" i]')) break;
            }
            results.add(text);
        }
        return { text, fieldVin: field.value, results: Array.from(results) };
    })()
""".trimIndent()

/** On the check page, makes the single VIN field read-only and fills it with [vin]. */
internal fun lockVinScript(vin: String): String = """
    (() => {
        $registrationScriptGuard
        if (!isCheckPage) return;
        $vinFieldScript
        if (!field) return;
        const expectedVin = ${JsonPrimitive(vin)};
        field.readOnly = true;
        if (field.value !== expectedVin) {
            const setter = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set;
            setter.call(field, expectedVin);
            field.dispatchEvent(new Event('input', { bubbles: true }));
        }
    })()
""".trimIndent()
