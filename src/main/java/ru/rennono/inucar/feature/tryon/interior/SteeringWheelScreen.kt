package ru.rennono.inucar.feature.tryon.interior

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * Holds no state of its own. The caller owns config and must pass each value from onChange back
 * in, or edits will not show.
 */
@Composable
fun SteeringWheelScreen(
    config: SteeringWheelConfig,
    onChange: (SteeringWheelConfig) -> Unit,
    onFinish: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    // scrollTo suspends, so it runs in this screen's scope, which is cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // System back goes to the same onBack as the text button.
    BackHandler(onBack = onBack)
    InUCarWarmCanvas(modifier = modifier.fillMaxSize()) {
        // widthIn comes before fillMaxSize, so the column fills the width only up to
        // contentMaxWidth and is centred on wide screens. Padding after verticalScroll makes the
        // inset scroll with the content.
        Column(
            modifier = Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .verticalScroll(scrollState)
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InUCarButton(
                    text = stringResource(R.string.tryon_back),
                    onClick = onBack,
                    style = InUCarButtonStyle.Text,
                )
                InteriorHeading(stringResource(R.string.volna3_interior_wheel))
            }
            // Lets the editor bring the page back to its top
            val scrollToTop = remember(coroutineScope, scrollState) {
                { coroutineScope.launch { scrollState.scrollTo(0) } }
            }
            SteeringWheelEditor(
                config = config,
                onChange = onChange,
                onFinish = onFinish,
                embedded = true,
                onScrollToTop = scrollToTop,
            )
        }
    }
}
