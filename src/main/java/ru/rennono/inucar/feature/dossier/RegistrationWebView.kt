/*
 * Hosts a WebView that loads a registration-check page for one VIN. The page comes from the
 * network or, when `fixture` is set, from the fixture HTML served for the start address, with
 * every other request blocked. `start` validates the address, installs settings and the
 * WebViewClient, then loads. The client filters navigations and subresources through
 * `allowsRegistrationRequest`, forwards permitted external links to `onExternalLink` and reports
 * progress through `onState`. Only a Ready page can have the VIN script injected or be read and
 * snapshotted by `captureResult`. `dispose` is the single teardown path: it sets `released`, which
 * the callbacks check first, and calls `onReleased` at most once.
 */
package ru.rennono.inucar.feature.dossier

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.rennono.inucar.data.apiJson

/**
 * Built only from code, because the constructor takes extra arguments beyond a Context.
 */
@SuppressLint("ViewConstructor")
class RegistrationWebView(
    context: Context,
    private val vin: String,
    private val fixture: String?,
    private val onExternalLink: (String) -> Unit,
    private val onState: (RegistrationPageState) -> Unit,
    private val onReleased: () -> Unit,
) : WebView(context) {
    /**
     * The application context is used for preferences and storage cleanup, so neither holds the
     * view's own context.
     */
    private val profileContext = context.applicationContext
    /**
     * Bumped on every page start. It serves as the visual-state request id and lets
     * `captureResult` detect a navigation that happened while it was suspended.
     */
    private var navigation = 0L
    private var pageState: RegistrationPageState = RegistrationPageState.Loading

    /**
     * Volatile because `shouldInterceptRequest` reads this flag off the UI thread.
     */
    @Volatile
    private var released = false
    /**
     * Built once from the constructor VIN and reused by `onPageFinished` and `fillVin`.
     */
    private val lockVin = lockVinScript(vin)

    /**
     * Makes this the active view. Only the active view clears the service-worker permission in
     * `dispose` and posts storage cleanup in `release`.
     */
    fun markProfileUsed() {
        registrationPreferences(profileContext).edit().putBoolean("profile_used", true).apply()
        activeRegistrationView = this
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configure(fixtureAddress: String?) {
        settings.apply {
            allowContentAccess = false
            allowFileAccess = false
            // JavaScript starts off and is switched on only in `start` and `onPageStarted`, after
            // the address checks pass.
            javaScriptEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Safe Browsing is enabled only in network mode.
            safeBrowsingEnabled = fixture == null
            domStorageEnabled = true
            blockNetworkLoads = false
        }
        // Excludes this view and all its descendants from autofill.
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webViewClient = object : WebViewClient() {
            @RequiresApi(26)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Returning true cancels the load, so a released view navigates nowhere.
                if (released) return true
                val target = request.url.toString()
                // False lets the WebView load the target in place.
                if (allowsRegistrationRequest(target)) return false
                // Targets are forwarded only in network mode and only from an accepted current
                // page. `registrationExternalAddress` may return null, and then nothing is
                // forwarded; either way the target never loads here.
                if (fixture == null && runCatching {
                        val current = view.url
                        current != null && allowsRegistrationRequest(current)
                    }.getOrDefault(false)
                ) {
                    registrationExternalAddress(
                        target,
                        vin,
                        request.isForMainFrame,
                        request.hasGesture(),
                        request.isRedirect,
                    )?.let(onExternalLink)
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Returns a blocking response rather than null, so a released view fetches
                // nothing.
                if (released) return blockedRegistrationRequest()
                // The fixture is served only for a main-frame GET whose URL exactly equals the
                // normalized `fixtureAddress` from `start`, and it carries no-store.
                if (fixture != null && request.isForMainFrame && request.method == "GET" && request.url.toString() == fixtureAddress) {
                    return WebResourceResponse(
                        "text/html", "UTF-8", 200, "OK",
                        mapOf("Cache-Control" to "no-store"),
                        fixture.toByteArray(Charsets.UTF_8).inputStream(),
                    )
                }
                // In fixture mode every other request is blocked; in network mode only rejected
                // addresses are. Null means a normal network load.
                if (fixture != null || !allowsRegistrationRequest(request.url.toString())) {
                    return blockedRegistrationRequest()
                }
                return null
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (released) return
                // Incremented before the address check, so even a rejected navigation invalidates
                // pending visual-state callbacks and in-flight captures.
                navigation++
                if (!checkMainFrame(url)) return
                // If enabling JavaScript throws, the view is disposed and reported Unavailable;
                // the `return` leaves `onPageStarted`.
                runCatching { settings.javaScriptEnabled = true }
                    .onFailure { providerUnavailable(); return }
                setPageState(RegistrationPageState.Loading)
            }

            @RequiresApi(23)
            override fun onPageCommitVisible(view: WebView, url: String) {
                if (released) return
                // A committed URL that is not accepted releases the view and reports Failed.
                checkMainFrame(url)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                if (released) return
                checkMainFrame(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only main-frame errors count. The view stays alive with JavaScript off.
                if (!released && request.isForMainFrame) fail()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceResponse,
            ) {
                if (!released && request.isForMainFrame) fail()
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Only the first finish while Loading proceeds; once Ready or Failed, later
                // finishes are ignored.
                if (released || pageState != RegistrationPageState.Loading) return
                val current = runCatching { view.url }.getOrNull()
                // Skips a stale finish whose URL no longer matches the view's current URL.
                if (url != current || !checkMainFrame(url)) return
                if (isRegistrationCheckPage(url)) {
                    runCatching { evaluateJavascript(lockVin, null) }
                }
                runCatching {
                    // Example: the callback is posted with id 3, then a new page start makes
                    // `navigation` 4. The callback for 3 is ignored, so only the latest page can
                    // become Ready.
                    postVisualStateCallback(
                        navigation,
                        object : WebView.VisualStateCallback() {
                            override fun onComplete(requestId: Long) {
                                if (
                                    !released && requestId == navigation && pageState == RegistrationPageState.Loading &&
                                    runCatching { view.url }.getOrNull() == url
                                ) {
                                    setPageState(RegistrationPageState.Ready)
                                }
                            }
                        },
                    )
                }.onFailure { providerUnavailable() }
            }

            @RequiresApi(26)
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // On renderer loss, the JavaScript and stop steps count as done. Storage cleanup
                // is posted only if teardown fully succeeded, and `RendererGone` is reported
                // either way.
                val removeStorage = dispose(rendererGone = true)
                setPageState(RegistrationPageState.RendererGone)
                if (removeStorage) postRegistrationStorageCleanup(profileContext)
                // True tells the WebView the crash was handled here.
                return true
            }
        }
    }

    /**
     * Any failed check or setup call disposes the view and reports Unavailable. In fixture mode
     * `checkHttpsUrl` must return non-null, and its string becomes the only address the fixture
     * answers.
     */
    fun start(address: String) {
        if (released) return
        runCatching {
            check(isRegistrationCheckPage(address))
            val fixtureAddress = fixture?.let { checkNotNull(checkHttpsUrl(address)).toString() }
            configure(fixtureAddress)
            ServiceWorkerController.getInstance().setServiceWorkerClient(registrationServiceWorkerClient)
            // Service workers are permitted only in network mode.
            registrationServiceWorkerAllowed = fixture == null
            settings.javaScriptEnabled = true
            loadUrl(fixtureAddress ?: address)
        }.onFailure { providerUnavailable() }
    }

    fun release() {
        // Read before `dispose`, because `dispose` clears `activeRegistrationView`.
        val cleanup = activeRegistrationView === this
        if (dispose() && cleanup) postRegistrationStorageCleanup(profileContext)
    }

    /**
     * Tears down without posting cleanup and returns whether every step succeeded, so the caller
     * decides.
     */
    fun releaseForCleanup(): Boolean = dispose()

    private fun dispose(rendererGone: Boolean = false): Boolean {
        // Idempotent: later calls return false and have no effect.
        if (released) return false
        released = true
        if (activeRegistrationView === this) {
            registrationServiceWorkerAllowed = false
            activeRegistrationView = null
        }
        val setting = rendererGone || runCatching { settings.javaScriptEnabled = false }.isSuccess
        val stop = rendererGone || runCatching { stopLoading() }.isSuccess
        // The view is detached from its parent before it is destroyed.
        val detach = runCatching { (parent as? ViewGroup)?.removeView(this) }.isSuccess
        val destroy = runCatching { destroy() }.isSuccess
        onReleased()
        // True only when all four teardown steps succeeded.
        return setting && stop && detach && destroy
    }

    /**
     * Returns true for an accepted address. Otherwise it releases the view, reports Failed and
     * returns false.
     */
    private fun checkMainFrame(address: String): Boolean {
        if (allowsRegistrationRequest(address)) return true
        release()
        setPageState(RegistrationPageState.Failed)
        return false
    }

    private fun fail() {
        runCatching { settings.javaScriptEnabled = false }
        setPageState(RegistrationPageState.Failed)
    }

    private fun providerUnavailable() {
        dispose(); setPageState(RegistrationPageState.Unavailable)
    }

    /**
     * Records the state and notifies synchronously. Repeated states are not filtered.
     */
    private fun setPageState(state: RegistrationPageState) {
        pageState = state
        onState(state)
    }

    /**
     * True only for a live, Ready view whose current URL is still accepted. Any exception while
     * reading the URL yields false.
     */
    private fun canCapture(): Boolean {
        if (released || pageState != RegistrationPageState.Ready) return false
        return runCatching {
            val address = url
            address != null && allowsRegistrationRequest(address)
        }.getOrDefault(false)
    }

    fun fillVin() {
        if (canCapture()) {
            runCatching { evaluateJavascript(lockVin, null) }
        }
    }

    /**
     * Waits at most 1,500 ms for the script's callback; a timeout or script failure yields null.
     */
    private suspend fun readVisiblePage(): JsonObject? {
        val raw = withTimeoutOrNull(1_500L) {
            runCatching {
                suspendCancellableCoroutine<String> { continuation ->
                    evaluateJavascript(registrationResultScript) { value ->
                        if (continuation.isActive) continuation.resume(value)
                    }
                }
            }.getOrElse {
                // Rethrown so the caller's cancellation still propagates; `withTimeoutOrNull`
                // turns its own timeout into null.
                if (it is CancellationException) throw it
                null
            }
        } ?: return null
        // `evaluateJavascript` hands back JSON text. Anything that does not parse into an object
        // becomes null.
        return runCatching { apiJson.parseToJsonElement(raw) }.getOrNull() as? JsonObject
    }

    suspend fun captureResult(): RegistrationCheckResult? {
        if (!canCapture()) return null
        val navigationAtStart = navigation
        val page = readVisiblePage()
        // Rechecked after suspending: a release, a state change, a new navigation or a zero-sized
        // view aborts the capture.
        if (!canCapture() || navigation != navigationAtStart || width <= 0 || height <= 0) return null
        val recordedVin = (page?.get("text") as? JsonPrimitive)?.content
        val fieldVin = (page?.get("fieldVin") as? JsonPrimitive)?.content
        // A missing page or field gives a null VIN or an empty list, which
        // `verifiedRegistrationResult` still receives.
        val lines = (page?.get("results") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        val result = verifiedRegistrationResult(vin, fieldVin, lines)
        val capturedAt = Instant.now().toString()
        // Caps the longer side at 2048 px. Example: a 1080×4096 view gives scale 0.5 and a
        // 540×2048 bitmap; smaller views keep scale 1.
        val scale = minOf(1f, 2048f / maxOf(width, height))
        val image = Bitmap.createBitmap(
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        try {
            Canvas(image).apply {
                scale(scale, scale)
                // Shifts by the current scroll offset so the visible viewport lands at the bitmap
                // origin.
                translate(-scrollX.toFloat(), -scrollY.toFloat())
                draw(this)
            }
            // PNG encoding runs on Dispatchers.Default. `check` throws if compression fails, so a
            // capture never carries empty bytes.
            return withContext(Dispatchers.Default) {
                val bytes = ByteArrayOutputStream()
                check(image.compress(Bitmap.CompressFormat.PNG, 100, bytes))
                RegistrationCheckResult.captureSnapshot(capturedAt, vin, recordedVin, result, bytes.toByteArray())
            }
        } finally {
            // Recycled whether or not encoding succeeded; the bytes were already copied out inside
            // `withContext`.
            image.recycle()
        }
    }
}
