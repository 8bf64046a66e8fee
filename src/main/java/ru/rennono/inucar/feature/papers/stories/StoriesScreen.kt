/*
 * Chooses what the vehicle stories route shows: the journal info screen when journalLabAvailable()
 * is false, a loading state while LocalAccountRecords is null, and otherwise StoryPath backed by a
 * StoriesRepository built from the context, the records and the vehicle id. Once past the lab
 * check, the system back gesture goes to onBack in both the loading and the stories branch.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.journal.VehicleJournalInfoScreen
import ru.rennono.inucar.feature.papers.journal.journalLabAvailable
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// Shows the stories of a vehicle, or the journal info screen when the lab is unavailable.
@Composable
fun VehicleStoriesScreen(vehicleId: String?, onBack: () -> Unit) {
    // The early return also skips the BackHandler below, so back handling in this case is left to
    // VehicleJournalInfoScreen.
    if (!journalLabAvailable()) {
        VehicleJournalInfoScreen(onBack = onBack)
        return
    }
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val records = LocalAccountRecords.current
    InUCarWarmCanvas(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .padding(horizontal = InUCarSpacing.pageInset),
        ) {
            // Null records are treated as still loading, and the text button keeps a way out
            // before any repository can be built.
            if (records == null) {
                InUCarButton(
                    text = stringResource(R.string.papers_back),
                    onClick = onBack,
                    style = InUCarButtonStyle.Text,
                )
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
            } else {
                // A new repository is built whenever the records or the vehicle change.
                key(records, vehicleId) {
                    // Without the surrounding key, remember would keep the first repository after
                    // records or vehicleId change; a null vehicleId is passed on unchanged.
                    val repository = remember { StoriesRepository(context, records, vehicleId) }
                    StoryPath(repository = repository, vehicleId = vehicleId, onBack = onBack)
                }
            }
        }
    }
}
