package ru.rennono.inucar.feature.tryon

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * "Ready" notices of try-on results, per account. A notice is posted only while the app is in the
 * background and the account's notice setting is on; a notice for an account that is not the
 * signed-in one waits in a file until that account is back ([flush]).
 */
object TryOnNotices {
    @Volatile private var foreground = false
    @Volatile private var retainedOwner: String? = null
    private val lock = Any()

    fun setForeground(value: Boolean) {
        foreground = value
    }

    /** The account's choice; on unless turned off. No account means no notices. */
    fun enabled(context: Context, owner: String?): Boolean =
        owner != null && prefs(context).getBoolean(enabledKey(owner), true)

    fun setEnabled(context: Context, owner: String?, enabled: Boolean) {
        owner ?: return
        prefs(context).edit().putBoolean(enabledKey(owner), enabled).apply()
        if (!enabled) cancelOwner(context, owner)
    }

    /**
     * Posts the notice for [completion] unless the app is in the foreground, notices are off, or
     * [isAlive] says the work that produced it was cancelled. A notice for another account than
     * the retained one is kept until [flush].
     */
    fun complete(context: Context, completion: TryOnCompletion, isAlive: () -> Boolean) {
        if (!isAlive() || foreground || !enabled(context, completion.owner)) return
        val retained = retainedOwner
        if (retained != null && retained != completion.owner) {
            synchronized(lock) {
                val held = held(context, completion.owner)
                val notice = HeldNotice(completion.renderId, completion.eventId, completion.kind.name)
                if (notice !in held) writeHeld(context, completion.owner, held + notice)
            }
            return
        }
        post(context, completion)
    }

    /** The signed-in account; notices of other accounts are held from now on. */
    fun retainOwner(context: Context, owner: String?) {
        retainedOwner = owner
    }

    /** Posts the notices held for [owner] while [isLive] holds, then forgets them. */
    fun flush(context: Context, owner: String, isLive: () -> Boolean) {
        if (!tryOnIdentifier.matches(owner)) return
        val held = synchronized(lock) { held(context, owner).also { heldFile(context, owner).delete() } }
        held.forEach { notice ->
            if (!isLive()) return
            val kind = TryOnCompletionKind.entries.firstOrNull { it.name == notice.kind } ?: return@forEach
            val completion = runCatching { TryOnCompletion(owner, notice.renderId, notice.eventId, kind) }.getOrNull() ?: return@forEach
            if (!foreground && enabled(context, owner)) post(context, completion)
        }
    }

    /** Removes the account's shown and held notices. */
    fun cancelOwner(context: Context, owner: String) {
        if (!tryOnIdentifier.matches(owner)) return
        synchronized(lock) { heldFile(context, owner).delete() }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            manager.activeNotifications
                .filter { it.tag?.startsWith("tryon:$owner:") == true }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }

    /** Account removal: notices and the notice setting go. */
    fun purge(context: Context, owner: String) {
        cancelOwner(context, owner)
        prefs(context).edit().remove(enabledKey(owner)).apply()
        if (retainedOwner == owner) retainedOwner = null
    }

    private fun post(context: Context, completion: TryOnCompletion) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        val destination = Intent(Intent.ACTION_VIEW).setComponent(launch.component)
        runCatching { completion.post(context, destination) }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("tryon-notices", Context.MODE_PRIVATE)

    private fun enabledKey(owner: String) = "enabled:$owner"

    private fun heldFile(context: Context, owner: String): File {
        require(tryOnIdentifier.matches(owner))
        return File(context.noBackupFilesDir, "tryon-notices/$owner.json")
    }

    @Serializable private data class HeldNotice(val renderId: String, val eventId: String, val kind: String)

    private fun held(context: Context, owner: String): List<HeldNotice> = runCatching {
        tryOnJson.decodeFromString(ListSerializer(HeldNotice.serializer()), heldFile(context, owner).readText())
    }.getOrDefault(emptyList())

    private fun writeHeld(context: Context, owner: String, notices: List<HeldNotice>) {
        writeTryOnFile(
            heldFile(context, owner),
            tryOnJson.encodeToString(ListSerializer(HeldNotice.serializer()), notices).encodeToByteArray(),
        )
    }
}
