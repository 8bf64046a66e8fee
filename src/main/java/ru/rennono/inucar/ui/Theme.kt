/*
 * Builds the app's dark Material 3 theme from the InUCarPalette, InUCarType and InUCarRadius
 * tokens, and picks a normal or a high-contrast color scheme while composing. InUCarTheme reads
 * two system signals: UI contrast on API 34 and later, and high-contrast text on API 36 and later.
 * Each signal is held in Compose state that a listener keeps current; the listener is registered
 * in a DisposableEffect and removed when that effect is disposed. If either signal is on, the
 * theme publishes true through LocalInUCarIncreasedContrast and uses the scheme with the stronger
 * outlineVariant.
 */
package ru.rennono.inucar.ui

import android.app.UiModeManager
import android.os.Build
import android.view.accessibility.AccessibilityManager
import androidx.annotation.RequiresApi
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

/**
 * Top-level aliases that expose two palette colors directly from this package.
 */
val Gold: Color = InUCarPalette.gold
val Stage: Color = InUCarPalette.stage

/**
 * Most container colors are an accent at low alpha composited over a surface. Over an opaque base,
 * primaryContainer gets each channel as 0.22·gold + 0.78·elevated.
 */
val inUCarColors: ColorScheme = run {
    // Slightly gold-tinted pressed surface, reused as the base of the outline.
    val surfaceBright = InUCarPalette.gold.copy(alpha = 0.03f).compositeOver(InUCarPalette.pressed)
    darkColorScheme(
        primary = InUCarPalette.gold,
        onPrimary = InUCarPalette.onAccent,
        primaryContainer = InUCarPalette.gold.copy(alpha = 0.22f).compositeOver(InUCarPalette.elevated),
        onPrimaryContainer = InUCarPalette.goldLight,
        inversePrimary = InUCarPalette.bronze.copy(alpha = 0.50f).compositeOver(InUCarPalette.onAccent),
        secondary = InUCarPalette.champagne,
        onSecondary = InUCarPalette.onAccent,
        secondaryContainer = InUCarPalette.gold.copy(alpha = 0.16f).compositeOver(InUCarPalette.pressed),
        onSecondaryContainer = InUCarPalette.gold,
        tertiary = InUCarPalette.bronze,
        onTertiary = InUCarPalette.onAccent,
        tertiaryContainer = InUCarPalette.bronze.copy(alpha = 0.16f).compositeOver(InUCarPalette.raised),
        onTertiaryContainer = InUCarPalette.champagne,
        background = InUCarPalette.canvas,
        onBackground = InUCarPalette.primaryText,
        surface = InUCarPalette.elevated,
        onSurface = InUCarPalette.primaryText,
        surfaceVariant = InUCarPalette.pressed,
        onSurfaceVariant = InUCarPalette.secondaryText,
        surfaceTint = InUCarPalette.goldDeep,
        inverseSurface = InUCarPalette.primaryText,
        inverseOnSurface = InUCarPalette.elevated,
        error = InUCarPalette.danger,
        onError = InUCarPalette.onAccent,
        errorContainer = InUCarPalette.danger.copy(alpha = 0.22f).compositeOver(InUCarPalette.raised),
        onErrorContainer = InUCarPalette.primaryText,
        outline = InUCarPalette.highContrastBorder.compositeOver(surfaceBright),
        outlineVariant = InUCarPalette.separator.compositeOver(InUCarPalette.raised),
        scrim = InUCarPalette.scrim,
        surfaceBright = surfaceBright,
        surfaceContainer = InUCarPalette.raised,
        surfaceContainerHigh = InUCarPalette.pressed.copy(alpha = 0.5f).compositeOver(InUCarPalette.raised),
        surfaceContainerHighest = InUCarPalette.pressed,
        surfaceContainerLow = InUCarPalette.elevated,
        surfaceContainerLowest = InUCarPalette.stage,
        surfaceDim = InUCarPalette.canvas,
        primaryFixed = InUCarPalette.goldLight,
        primaryFixedDim = InUCarPalette.gold,
        onPrimaryFixed = InUCarPalette.onAccent,
        onPrimaryFixedVariant = InUCarPalette.pressed,
        secondaryFixed = InUCarPalette.champagne,
        secondaryFixedDim = InUCarPalette.goldLight,
        onSecondaryFixed = InUCarPalette.onAccent,
        onSecondaryFixedVariant = InUCarPalette.pressed,
        tertiaryFixed = InUCarPalette.goldShade,
        tertiaryFixedDim = InUCarPalette.bronze,
        onTertiaryFixed = InUCarPalette.onAccent,
        onTertiaryFixedVariant = InUCarPalette.pressed,
    )
}

/**
 * Maps all fifteen Material text roles onto seven InUCarType styles. Roles that share a style
 * render alike: all three display sizes match, and so do headlineLarge through titleLarge.
 */
private val typography = Typography(
    displayLarge = InUCarType.display,
    displayMedium = InUCarType.display,
    displaySmall = InUCarType.display,
    headlineLarge = InUCarType.title,
    headlineMedium = InUCarType.title,
    headlineSmall = InUCarType.title,
    titleLarge = InUCarType.title,
    titleMedium = InUCarType.heading,
    titleSmall = InUCarType.heading,
    bodyLarge = InUCarType.body,
    bodyMedium = InUCarType.body,
    bodySmall = InUCarType.support,
    labelLarge = InUCarType.label,
    labelMedium = InUCarType.label,
    labelSmall = InUCarType.stamp,
)

// Same scheme with a stronger outline variant for system-requested contrast.
private val inUCarHighContrastColors = inUCarColors.copy(
    outlineVariant = InUCarPalette.highContrastBorder.compositeOver(
        InUCarPalette.raised,
    ),
)

/**
 * large and extraLarge share one radius, so Material components using either role get the same
 * corners.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(InUCarRadius.small),
    small = RoundedCornerShape(InUCarRadius.control),
    medium = RoundedCornerShape(InUCarRadius.card),
    large = RoundedCornerShape(InUCarRadius.large),
    extraLarge = RoundedCornerShape(InUCarRadius.large),
)

/**
 * Wraps content in MaterialTheme with this file's colors, shapes and typography, and exposes the
 * contrast decision to descendants.
 */
@Composable
fun InUCarTheme(content: @Composable () -> Unit) {
    // SDK_INT is fixed for the process, so these conditional composable calls keep the same call
    // structure on every recomposition. On older versions the signal is simply false.
    val systemContrast = if (Build.VERSION.SDK_INT >= 34) systemUiContrast() else false
    val systemHighContrastText = if (Build.VERSION.SDK_INT >= 36) systemHighContrastText() else false
    // Either signal alone is enough to switch to the high-contrast scheme.
    val increasedContrast = systemContrast || systemHighContrastText
    // The local is provided outside MaterialTheme, so content can read the same flag that chose
    // the color scheme.
    CompositionLocalProvider(LocalInUCarIncreasedContrast provides increasedContrast) {
        MaterialTheme(
            colorScheme = if (increasedContrast) inUCarHighContrastColors else inUCarColors,
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}

/**
 * Returns whether the system asks for more than standard UI contrast, and recomposes callers when
 * that setting changes.
 */
@Composable
private fun systemUiContrast(): Boolean {
    val context = LocalContext.current
    // The service lookup is remembered per context. A null service makes the function report false
    // without registering anything.
    val manager = remember(context) {
        context.getSystemService(UiModeManager::class.java)
    } ?: return false
    val contrast = remember(manager) {
        // UiModeManager contrast ranges from -1 to 1, with 0 as standard. Only positive values
        // count, so 0.5 gives true while 0 or -1 gives false.
        mutableStateOf(manager.contrast > 0f)
    }
    DisposableEffect(manager, context) {
        val listener = UiModeManager.ContrastChangeListener { value ->
            contrast.value = value > 0f
        }
        // Callbacks run on the main executor, so the state writes happen on the main thread.
        manager.addContrastChangeListener(context.mainExecutor, listener)
        // Re-reading after registration catches a change made between the initial read and the
        // listener being attached.
        contrast.value = manager.contrast > 0f
        // The effect is keyed on manager and context, so a new context also unregisters the old
        // listener before a new one is added.
        onDispose { manager.removeContrastChangeListener(listener) }
    }
    return contrast.value
}

@RequiresApi(36)
@Composable
private fun systemHighContrastText(): Boolean {
    val context = LocalContext.current
    val manager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    } ?: return false
    val enabled = remember(manager) {
        mutableStateOf(manager.highContrastTextEnabled())
    }
    DisposableEffect(manager, context) {
        val listener = highContrastTextListener { value ->
            enabled.value = value
        }
        // The method is looked up by name and by exact parameter types, with the listener
        // interface loaded at runtime.
        AccessibilityManager::class.java
            .getMethod("addHighContrastTextStateChangeListener", Executor::class.java, highContrastListenerClass)
            .invoke(manager, context.mainExecutor, listener)
        // Read again after registering so a toggle that happened during setup is not missed.
        enabled.value = manager.highContrastTextEnabled()
        onDispose {
            // Removal passes the same proxy instance that was added; the proxy's identity-based
            // equals lets the framework match it.
            AccessibilityManager::class.java
                .getMethod("removeHighContrastTextStateChangeListener", highContrastListenerClass)
                .invoke(manager, listener)
        }
    }
    return enabled.value
}

// The build compiles against SDK 35, which lacks the API 36 high-contrast-text members of
// AccessibilityManager, so they are reached by reflection; only API 36 and later call them.
private val highContrastListenerClass: Class<*> by lazy {
    // Being lazy, this lookup runs only on first access, which happens only from API 36 code
    // paths.
    Class.forName("android.view.accessibility.AccessibilityManager\$HighContrastTextStateChangeListener")
}

/**
 * Calls the no-argument getter reflectively and unboxes the Boolean result.
 */
private fun AccessibilityManager.highContrastTextEnabled(): Boolean =
    AccessibilityManager::class.java.getMethod("isHighContrastTextEnabled").invoke(this) as Boolean

/**
 * Implements the listener interface with a dynamic proxy. The state callback forwards its first
 * argument to onChange.
 */
private fun highContrastTextListener(onChange: (Boolean) -> Unit): Any =
    Proxy.newProxyInstance(highContrastListenerClass.classLoader, arrayOf(highContrastListenerClass)) { proxy, method, args ->
        when (method.name) {
            "onHighContrastTextStateChanged" -> onChange(args[0] as Boolean)
            "equals" -> return@newProxyInstance proxy === args?.get(0)
            "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
            "toString" -> return@newProxyInstance "HighContrastTextStateChangeListener"
        }
        // null is the result for the void state callback and for any other method the proxy
        // receives.
        null
    }
