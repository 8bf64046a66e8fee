/*
 * Renders a status block for loading, empty, error, offline and not-found states. InUCarState lays
 * out a symbol above or beside an optional title and message, then adds an optional action button.
 * The layout choice carries through the helpers: Card centres everything, enlarges the symbol and
 * text styles and uses a Primary button, while Inline stays start-aligned and uses a Text button.
 * StateSymbol shows a spinner for Loading and otherwise a vector glyph drawn on a 24-unit grid.
 * The spinner calls rememberInUCarReduceMotion, which keeps a Compose state in step with the
 * system animator scale through a content observer.
 */
package ru.rennono.inucar.ui.design

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun InUCarState(
    kind: InUCarStateKind,
    title: String? = null,
    modifier: Modifier = Modifier,
    message: String? = null,
    layout: InUCarStateLayout? = InUCarStateLayout.Inline,
    action: InUCarStateAction? = null
) {
    // Only an explicit Card counts as a card; a null layout gets the same inline look as Inline.
    val isCard = layout == InUCarStateLayout.Card
    // Compares the user's font scale with a shared threshold; at or above it, the symbol is placed
    // above the text even in inline mode.
    val largeType = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // The caller's modifier comes first, so its own padding or size applies outside the card or
    // inline padding added here.
    val containerModifier = modifier
        .then(
            if (isCard) {
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = InUCarSpacing.l,
                        vertical = InUCarSpacing.xl
                    )
            } else {
                Modifier.padding(vertical = InUCarSpacing.xs)
            }
        )
        .semantics { isTraversalGroup = true }

    Column(
        modifier = containerModifier,
        verticalArrangement = Arrangement.spacedBy(if (isCard) InUCarSpacing.l else InUCarSpacing.m),
        horizontalAlignment = if (isCard) Alignment.CenterHorizontally else Alignment.Start
    ) {
        BoxWithConstraints {
            // Карточка, крупный шрифт или узкая область: символ над текстом, иначе в одну строку.
            val stacked = isCard || largeType || maxWidth < InUCarLayout.entryMinimumWidth
            if (stacked) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    horizontalAlignment = if (isCard) Alignment.CenterHorizontally else Alignment.Start
                ) {
                    StateSymbol(kind = kind, card = isCard)
                    StateText(title = title, message = message, card = isCard)
                }
            } else {
                // This branch runs only when isCard is false, so card sizing is passed as false to
                // both children.
                Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                    StateSymbol(kind = kind, card = false)
                    StateText(title = title, message = message, card = false)
                }
            }
        }
        // The button sits outside BoxWithConstraints, so it always goes below the symbol and text,
        // whichever arrangement was chosen.
        if (action != null) {
            InUCarButton(
                text = action.label,
                onClick = action.onClick,
                style = if (isCard) InUCarButtonStyle.Primary else InUCarButtonStyle.Text
            )
        }
    }
}

@Composable
private fun StateText(title: String?, message: String?, card: Boolean) {
    val textAlign = if (card) TextAlign.Center else TextAlign.Start
    // Title and message merge into one accessibility node marked as a polite live region, so a
    // screen reader announces new text when the state changes; only the card version is also a
    // heading.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {
            liveRegion = LiveRegionMode.Polite
            if (card) heading()
        },
        verticalArrangement = Arrangement.spacedBy(if (card) InUCarSpacing.s else InUCarSpacing.xs),
        horizontalAlignment = if (card) Alignment.CenterHorizontally else Alignment.Start
    ) {
        // Either text may be null and is then skipped; if both are null the column is empty and
        // only the symbol shows.
        title?.let {
            Text(
                text = it,
                style = if (card) InUCarType.title else InUCarType.heading,
                color = InUCarPalette.primaryText,
                textAlign = textAlign
            )
        }
        message?.let {
            Text(
                text = it,
                style = if (card) InUCarType.support else InUCarType.label,
                color = InUCarPalette.secondaryText,
                textAlign = textAlign
            )
        }
    }
}

@Composable
private fun StateSymbol(kind: InUCarStateKind, card: Boolean) {
    val iconSize = if (card) 28.dp else 20.dp
    // The box reserves 64 dp in card mode and 40 dp inline around a 28 or 20 dp icon; its
    // semantics are cleared so only the text node is read.
    Box(
        modifier = Modifier
            .size(if (card) 64.dp else 40.dp)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center
    ) {
        // Loading gets the spinner; every other kind is drawn by StateGlyph, whose Loading branch
        // draws nothing.
        if (kind == InUCarStateKind.Loading) {
            InUCarSpinner(
                modifier = Modifier.size(iconSize)
            )
        } else {
            StateGlyph(kind = kind, modifier = Modifier.size(iconSize))
        }
    }
}

// Глобальная настройка animator_duration_scale читается при composition и
// отслеживается observer'ом; значение 0 означает, что анимации отключены.
@Composable
fun rememberInUCarReduceMotion(): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // Keyed on the resolver, so the setting is read again only if the resolver changes; a missing
    // setting defaults to scale 1, meaning animations are on.
    val disabled = remember(resolver) {
        mutableStateOf(
            Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        )
    }
    DisposableEffect(resolver) {
        // Observer callbacks are posted to the main looper, so the Compose state is written on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                disabled.value = Settings.Global.getFloat(
                    resolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
                ) == 0f
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer
        )
        // Re-reads the value after registering, which covers a change made between the remembered
        // read and the start of the observer.
        disabled.value = Settings.Global.getFloat(
            resolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
        // Unregisters when the composable leaves or the resolver changes, so the observer does not
        // outlive the composition.
        onDispose {
            resolver.unregisterContentObserver(observer)
        }
    }
    return disabled.value
}

@Composable
fun InUCarSpinner(modifier: Modifier) {
    // With reduced motion, a determinate indicator fixed at a quarter circle replaces the rotating
    // one, so a loading mark still shows without animation.
    if (rememberInUCarReduceMotion()) {
        CircularProgressIndicator(
            progress = { 0.25f },
            modifier = modifier,
            color = InUCarPalette.gold,
            strokeWidth = 2.dp
        )
    } else {
        CircularProgressIndicator(
            modifier = modifier,
            color = InUCarPalette.gold,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun StateGlyph(
    kind: InUCarStateKind,
    modifier: Modifier
) {
    val color = if (kind == InUCarStateKind.Error) {
        InUCarPalette.danger
    } else {
        InUCarPalette.secondaryText
    }
    Canvas(modifier = modifier) {
        // Glyph coordinates are written on a 24 by 24 grid and scaled per axis to the canvas; for
        // example, a 20 dp icon at density 2 is 40 px, giving scaleX = 40 / 24 ≈ 1.67.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // The width is in grid units and scales with the path, so strokes thicken in proportion on
        // the larger card icon.
        val stroke = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        withTransform({
            scale(scaleX, scaleY, pivot = Offset.Zero)
        }) {
            val path = Path()
            when (kind) {
                InUCarStateKind.Empty -> {
                    // Empty: a four-pointed star closed from eight vertices, plus a small plus
                    // sign at its upper right.
                    path.moveTo(10f, 3f)
                    path.lineTo(12.5f, 9.5f)
                    path.lineTo(19f, 12f)
                    path.lineTo(12.5f, 14.5f)
                    path.lineTo(10f, 21f)
                    path.lineTo(7.5f, 14.5f)
                    path.lineTo(1f, 12f)
                    path.lineTo(7.5f, 9.5f)
                    path.close()
                    path.moveTo(19f, 2f)
                    path.lineTo(19f, 8f)
                    path.moveTo(16f, 5f)
                    path.lineTo(22f, 5f)
                }
                InUCarStateKind.Error -> {
                    // Error: a closed triangle with a vertical bar and, below it, a half-unit
                    // segment that the round caps render as a dot.
                    path.moveTo(12f, 3f)
                    path.lineTo(22f, 20f)
                    path.lineTo(2f, 20f)
                    path.close()
                    path.moveTo(12f, 9f)
                    path.lineTo(12f, 13f)
                    path.moveTo(12f, 16.5f)
                    path.lineTo(12f, 17f)
                }
                InUCarStateKind.Offline -> {
                    // Offline: three broken arcs and a diagonal slash across the whole grid; the
                    // dot below is drawn separately after the path.
                    path.moveTo(2f, 8.5f)
                    path.quadraticTo(4f, 6.7f, 6f, 6f)
                    path.moveTo(10f, 5f)
                    path.quadraticTo(16.5f, 4f, 22f, 8.5f)
                    path.moveTo(5.5f, 12f)
                    path.quadraticTo(7f, 10.8f, 9f, 10.1f)
                    path.moveTo(14.5f, 10f)
                    path.quadraticTo(17f, 10.5f, 18.5f, 12f)
                    path.moveTo(9f, 15.5f)
                    path.quadraticTo(10.3f, 14.4f, 12f, 14.5f)
                    path.moveTo(3f, 3f)
                    path.lineTo(21f, 21f)
                }
                // A magnifier with a cross in its lens.
                InUCarStateKind.NotFound -> {
                    path.addOval(Rect(center = Offset(10.5f, 10.5f), radius = 7f))
                    path.moveTo(15.5f, 15.5f)
                    path.lineTo(21f, 21f)
                    path.moveTo(8f, 8f)
                    path.lineTo(13f, 13f)
                    path.moveTo(13f, 8f)
                    path.lineTo(8f, 13f)
                }
                // StateSymbol never routes Loading here, but the when still has to cover every
                // kind.
                InUCarStateKind.Loading -> Unit
            }
            // All subpaths share one stroke and one colour, and the danger colour is used only for
            // Error.
            drawPath(path = path, color = color, style = stroke)
            if (kind == InUCarStateKind.Offline) {
                // Drawn as a filled circle because the stroked path style would only outline it.
                drawCircle(color = color, radius = 1f, center = Offset(12f, 19f))
            }
        }
    }
}
