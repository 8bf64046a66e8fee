/*
 * Provides three composables for the try-on lab screen: a loading skeleton and a text notice, both
 * announced politely by screen readers, and a frame image that turns touches into normalized
 * points on the bitmap. In the frame, a tap is mapped from view coordinates back to bitmap pixels
 * under ContentScale.Fit, then divided by the bitmap size into a LocalMaskPoint for onTarget. A
 * long press calls onReset. Accessibility users reach the same callbacks through custom actions or
 * a click action. Callbacks are read through rememberUpdatedState, so the gesture detector is not
 * restarted just because new lambdas arrive.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarType

/** Загружаемая зона стенда: скелет медиа с вежливой live-region. */
@Composable
internal fun LabLoading(@StringRes label: Int) {
    // Merging descendants with a polite live region lets a screen reader announce the caption as
    // one item when it appears, without cutting off current speech.
    InUCarMediaSkeleton(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = 440.dp)
                .aspectRatio(4f / 3f)
                .semantics(mergeDescendants = true) {
                    liveRegion = LiveRegionMode.Polite
                },
        caption = stringResource(label),
    )
}

/** Уведомление стенда с вежливой live-region. */
@Composable
internal fun LabNotice(@StringRes label: Int) {
    // A polite live region makes the notice heard when its text changes, after current speech
    // ends.
    Text(
        text = stringResource(label),
        modifier =
            Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        style = InUCarType.support,
        color = InUCarPalette.secondaryText,
    )
}

/**
 * Кадр стенда (исходное фото/маска). Тап по кадру выбирает таргет, долгое нажатие
 * сбрасывает выбор; для доступности — действия выбора таргетов и сброса.
 */
@Composable
internal fun LabFrameImage(
    bitmap: Bitmap,
    label: String,
    onTarget: ((LocalMaskPoint) -> Boolean)? = null,
    onReset: (() -> Unit)? = null,
    targetChoices: List<LocalMaskPoint> = emptyList(),
) {
    // Колбэки читаем через свежие ссылки: жест перезапускается только при смене
    // размеров кадра или наличия колбэков.
    val currentOnTarget by androidx.compose.runtime.rememberUpdatedState(onTarget)
    val currentOnReset by androidx.compose.runtime.rememberUpdatedState(onReset)
    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the non-composable semantics lambda below.
    val openIssue = stringResource(R.string.volna3_lab_target_select)
    val resetIssue = stringResource(R.string.volna3_lab_target_reset)
    val vehicleLabel = stringResource(R.string.volna3_lab_vehicle)
    val numberLocale = LocalConfiguration.current.locales[0]
    // The formatter is remembered per locale, so vehicle numbers in action labels follow the
    // device locale without being rebuilt on every recomposition.
    val numbers =
        remember(numberLocale) {
            NumberFormat.getIntegerInstance(numberLocale)
        }
    val bitmapWidth = bitmap.width
    val bitmapHeight = bitmap.height
    val gestures =
        if (onTarget == null && onReset == null) {
            Modifier
        } else {
            Modifier
                .pointerInput(bitmapWidth, bitmapHeight, onTarget != null, onReset != null) {
                    detectTapGestures(
                        onLongPress =
                            if (onReset != null) {
                                { currentOnReset?.invoke() }
                            } else {
                                null
                            },
                        onTap =
                            if (onTarget != null) {
                                { offset ->
                                    if (size.width > 0 && size.height > 0) {
                                        // Точка касания в пикселях исходного кадра.
                                        // ContentScale.Fit centres the frame, leaving margins on one axis.
                                        val scale = minOf(size.width.toFloat() / bitmapWidth, size.height.toFloat() / bitmapHeight)
                                        val left = (size.width - bitmapWidth * scale) / 2f
                                        val top = (size.height - bitmapHeight * scale) / 2f
                                        // Taps in the empty margin are clamped to the nearest edge
                                        // pixel instead of being dropped.
                                        val x = ((offset.x - left) / scale).toInt().coerceIn(0, bitmapWidth - 1)
                                        val y = ((offset.y - top) / scale).toInt().coerceIn(0, bitmapHeight - 1)
                                        // The coordinates become fractions in [0, 1). The pixel
                                        // (400, 400) above becomes (0.5, 0.667). The callback's
                                        // Boolean result is not used for taps.
                                        currentOnTarget?.invoke(LocalMaskPoint(x.toFloat() / bitmapWidth, y.toFloat() / bitmapHeight))
                                    }
                                }
                            } else {
                                null
                            },
                    )
                }
                .semantics {
                    val actions =
                        buildList {
                            // Per-target actions are listed only when there are two or more
                            // choices, labelled by 1-based index. A single choice becomes the
                            // click action further down instead.
                            if (targetChoices.size > 1) {
                                targetChoices.forEachIndexed { index, point ->
                                    add(
                                        CustomAccessibilityAction(vehicleLabel + " " + numbers.format(index + 1)) {
                                            // The action reports success only when the current
                                            // callback exists and returns true.
                                            currentOnTarget?.invoke(point) == true
                                        },
                                    )
                                }
                            }
                            if (onReset != null) {
                                add(
                                    CustomAccessibilityAction(resetIssue) {
                                        // The reset callback may have become null since these
                                        // semantics were built, so the action then reports
                                        // failure.
                                        val reset = currentOnReset ?: return@CustomAccessibilityAction false
                                        reset()
                                        true
                                    },
                                )
                            }
                        }
                    // customActions is left unset when there is nothing to offer.
                    if (actions.isNotEmpty()) {
                        customActions = actions
                    }
                    if (targetChoices.size == 1) {
                        onClick(label = openIssue) {
                            currentOnTarget?.invoke(targetChoices.single()) == true
                        }
                    }
                }
        }
    // Высота по пропорциям кадра, не выше 440dp.
    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The height follows the bitmap's aspect ratio at full width. A 600×1200 bitmap at 360dp
        // width would need 720dp, so it is capped at 440dp. Fit then leaves side margins, which
        // the tap mapping above subtracts.
        val imageHeight = minOf(maxWidth * (bitmapHeight.toFloat() / bitmapWidth), 440.dp)
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = label,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(imageHeight)
                    .clip(RoundedCornerShape(InUCarRadius.card))
                    .background(InUCarPalette.stage)
                    .then(gestures),
            contentScale = ContentScale.Fit,
        )
    }
}
