/*
 * Holds fixed composable text slots for the try-on screen, each showing one localized string
 * resolved through stringResource in the current composition. Each value is created once, when the
 * object is first used, so callers share one instance per slot instead of building a new lambda.
 * The RowScope-receiver values fit row-based content slots, and the receiverless ones fit plain
 * composable slots. No state is shared between them.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

// Извлечённые Compose-лямбды экрана примерки.
internal object `ComposableSingletons$TryOnTabKt` {

    /**
     * Shows the same string as lambda$651533715, but as a separate instance.
     */
    internal val `lambda$2140956603`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_understood))
    }

    /**
     * Has no receiver, unlike the RowScope values, so it only fits slots typed as plain composable
     * lambdas.
     */
    internal val `lambda$1474937602`: @Composable () -> Unit = {
        Text(stringResource(R.string.tryon_photo_open_error))
    }

    /**
     * Also has no receiver and shows the tryon_project_needs_source string.
     */
    internal val `lambda$238079555`: @Composable () -> Unit = {
        Text(stringResource(R.string.tryon_project_needs_source))
    }

    internal val `lambda$651533715`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_understood))
    }

    internal val `lambda$_1989588731`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_retry))
    }

    internal val `lambda$_1775734090`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_invite_action))
    }

    // Подсказки к фото: по одной метке на каждую строку из списка.
    internal val `lambda$1323203443`: @Composable FlowRowScope.() -> Unit = {
        listOf(R.string.tryon_photo_entire, R.string.tryon_photo_daylight, R.string.tryon_photo_background).forEach { labelRes ->
            Text(text = stringResource(labelRes), style = MaterialTheme.typography.labelMedium)
        }
    }

    /**
     * Same shape as its RowScope neighbours, differing only in the string it shows.
     */
    internal val `lambda$_1483752298`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_cancel))
    }

    internal val `lambda$_1612929035`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tryon_back))
    }
}
