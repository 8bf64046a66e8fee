/*
 * Checks that AccountWiring.purgeDeletedAccount erases one account's accident notice and
 * europrotocol draft under noBackupFilesDir, while the same files for another account remain. Both
 * accounts' files come from one helper, so their paths differ only by account.
 */
package ru.rennono.inucar.papers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.rennono.inucar.feature.europrotocol.euroAccountDirectory
import ru.rennono.inucar.feature.papers.documents.accidentArchiveScope
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.wiring.AccountWiring

/** A deleted account's papers and europrotocol are erased through the account wiring's purge (what the view model runs after a deletion). */
@RunWith(AndroidJUnit4::class)
class PapersPurgeJobTest {
    @Test
    fun deletedAccountLosesItsPapersAndEuroprotocolOnly() = runBlocking {
        AppStart.bringUp()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Each file's parent directory is created before the file is written. The two paths come
        // from accidentArchiveScope and euroAccountDirectory, the same functions the app uses.
        fun files(account: String) = listOf(
            File(context.noBackupFilesDir, "papers_private/accidents/${accidentArchiveScope(account)}/x.notice"),
            euroAccountDirectory(context.noBackupFilesDir, account).resolve("draft.json"),
        ).onEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        val gone = files("removed")
        val kept = files("other")
        // Only "removed" is purged, so every file of "other" must survive.
        AccountWiring.purgeDeletedAccount(context, "removed")
        assertFalse(gone.any(File::exists))
        assertTrue(kept.all(File::exists))
    }
}
