/*
 * Gives the garage tests two helpers that skip the app's screens. signIn runs the email login over
 * HTTP against the StandIn server and reads the one-time code from StandIn's log. parameters
 * builds the WorkerParameters a worker would get from WorkManager, so a test can call doWork
 * itself.
 */
package ru.rennono.inucar.garage

import android.content.Context
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.rennono.inucar.stubs.StandIn

/** The garage tests' calls: the stand-in's sign-in without the app, and a worker's parameters. */
internal object GarageTestCalls {
    /**
     * Each call builds a new OkHttpClient and runs synchronously on the calling thread. It returns
     * the whole response body as text, whatever the HTTP status, and throws if the body is
     * missing.
     */
    private fun post(path: String, body: String): String = OkHttpClient().newCall(
        Request.Builder().url("https://api-server.example/api/ios/v1/$path")
            .post(body.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.body!!.string() }

    /** Signs [email] in by the code the stand-in logs; returns the access token. */
    fun signIn(email: String): String {
        post("auth/email/start", """{"email":"$email"}""")
        // Takes the six-digit code from StandIn's log line for this exact address. Regex.escape
        // makes dots and plus signs in the address match literally, and checkNotNull fails the
        // test if no such line was logged.
        val code = checkNotNull(StandIn.lastLogged(Regex("email code for ${Regex.escape(email)} \\(login\\): ([0-9]{6})")))
        // Parses the verify response as a JSON object; getValue throws if accessToken is absent.
        return Json.parseToJsonElement(post("auth/email/verify", """{"email":"$email","code":"$code"}"""))
            .jsonObject.getValue("accessToken").jsonPrimitive.content
    }

    /** A worker's parameters as WorkManager builds them. */
    fun parameters(context: Context, input: Data): WorkerParameters {
        // The cast requires the instance to be WorkManagerImpl, because only that class exposes
        // the configuration, database, task executor and processor used below.
        val work = WorkManager.getInstance(context) as WorkManagerImpl
        // A random id, no tags, run attempt 1 and generation 0, so the worker sees a first run.
        // Only input carries the queued work's data.
        return WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            work.configuration.executor, Dispatchers.IO, work.workTaskExecutor, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
    }
}
