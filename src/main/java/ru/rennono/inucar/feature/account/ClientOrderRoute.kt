/*
 * Shows the studio order destination for one client order link, but only while the model's pending
 * order route points at that same link. Also formats ISO instants as stamps in Moscow time, with a
 * dash when parsing fails.
 */
package ru.rennono.inucar.feature.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import ru.rennono.inucar.feature.studiowork.clientorder.StudioOrderDestination
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.ShellRoute

/** Shows the pending order route only when it targets this link. */
@Composable
fun ClientOrderRoute(
    link: ClientOrderLink,
    screen: Screen,
    model: InUCarViewModel,
) {
    val current = model.orderRoute.collectAsStateWithLifecycle().value
    // The === check matches by reference, so only the exact link instance held by the route
    // counts, and an equal but separate link object hides the destination.
    val pending = current?.takeIf { (it.route as? ShellRoute.Order)?.link === link }
    if (pending != null) {
        val scope = model.wiringScope(screen)
        // Keyed on model and pending so that the close callback is rebuilt for, and closes, the
        // route currently shown.
        val close = remember(model, pending) { { model.closeClientOrder(pending) } }
        StudioOrderDestination(scope, pending, close)
    }
}

internal val moscow: ZoneId = ZoneId.of("Europe/Moscow")

/** Unparseable timestamps fall back to a dash. */
internal fun moscowStamp(iso: String): String = try {
    // withZone is required because an Instant carries no zone of its own, and formatting day and
    // hour fields needs one.
    val pattern = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(moscow)
    pattern.format(Instant.parse(iso))
} catch (_: DateTimeParseException) {
    "—"
}
