package ru.rennono.inucar.tryon

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.stubs.StandIn

/** Shows a screen in a plain activity, and signs in at the stand-in. */
internal object TryOnScreens {
    fun show(content: @Composable () -> Unit) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
    }

    /** Taps [tag] and answers the system photo picker with the bundled demo car. */
    fun ComposeTestRule.pickDemoPhoto(app: ActivityController<MainActivity>, tag: String = "tryon-choose-photo") {
        onNodeWithTag(tag).performScrollTo().performClick()
        waitForIdle()
        val picked = File(app.get().cacheDir, "picked-car.jpg").apply { writeBytes(File("src/main/assets/tryon/Previews/Photo/demo-car.jpg").readBytes()) }
        val activity = shadowOf(app.get())
        activity.receiveResult(checkNotNull(activity.nextStartedActivityForResult).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    /** Waits for [done] while the main looper's clock moves on (the screens poll with delays). */
    fun ComposeTestRule.waitWithClock(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: " + onRoot().printToString() }
            mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            waitForIdle()
            Thread.sleep(20)
        }
    }

    private val http = OkHttpClient()

    private fun post(path: String, body: String): String =
        http.newCall(
            Request.Builder().url("https://api-server.example/api/ios/v1/$path")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }

    /**
     * A new process opens new connections: the try-on client never retries a stale pooled one (the
     * stand-in may have been restarted by another test class).
     */
    fun fresh() = listOf(TryOnApi::class.java to "defaultClient", Class.forName("ru.rennono.inucar.feature.tryon.interior.InteriorRenderApiKt") to "interiorHttp")
        .forEach { (type, name) -> (type.getDeclaredField(name).apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool.evictAll() }

    /** The access token of a fresh account signed in with an email code. */
    fun signIn(email: String): String {
        StandIn.start()
        fresh()
        post("auth/email/start", """{"email":"$email"}""")
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        val session = Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}"""))
        return session.jsonObject.getValue("accessToken").jsonPrimitive.content
    }
}
