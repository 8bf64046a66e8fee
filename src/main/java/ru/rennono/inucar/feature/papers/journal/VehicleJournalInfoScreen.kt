/*
 * Shows a static journal information page: a header with a back control above a card of body text,
 * centred and scrollable on a warm background. One onBack callback serves both the system back
 * gesture and the header's back control.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.ui.design.InUCarType
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperCard
import ru.rennono.inucar.feature.papers.documents.PapersHeader
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
fun VehicleJournalInfoScreen(onBack: () -> Unit) {
    // Sends the system back press to onBack, so it behaves like the header's back control.
    BackHandler(onBack = onBack)
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        // Caps the width and centres the column at the top, keeping wide screens readable, and
        // scrolling lets long body text run past the screen height.
        Column(
            Modifier.align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.Top
        ) {
            PapersHeader(R.string.papers_journal, R.string.papers_back, onBack)
            PaperCard {
                BodyText(R.string.journal_info_body)
            }
        }
    }
}

/**
 * Looks up the string resource id and draws it in the body text style.
 */
@Composable
private fun BodyText(text: Int) {
    Text(stringResource(text), style = InUCarType.body)
}
