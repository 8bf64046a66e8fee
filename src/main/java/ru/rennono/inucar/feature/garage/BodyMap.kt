/*
 * Works out which body zones count as protected, supplies a side-view silhouette for each body
 * style, and computes warranty end dates and whether a warranty is still running. protectedParts
 * drops tint layers and turns any layer with no zones into every BodyZone entry, so duplicates
 * collapse in the resulting set. outlineFor looks silhouettes up in a read-only table built once
 * from the point, line and quad helpers. warrantyEnd derives an end date that warrantyActive then
 * compares with the day passed in, and these functions keep no mutable state.
 */
package ru.rennono.inucar.feature.garage

import java.time.LocalDate
import ru.rennono.inucar.data.BodyZone
import ru.rennono.inucar.data.ProtectionKind
import ru.rennono.inucar.data.ProtectionLayer

/**
 * Схема кузова: силуэт под класс машины
 * + какие детали сейчас защищены по данным пользователя.
 */

/** Тонировка не считается защитой; слой без зон покрывает весь кузов. */
fun protectedParts(layers: List<ProtectionLayer>): Set<BodyZone> =
    layers.filter { it.kind != ProtectionKind.tint }
        .flatMap { if (it.zones.isEmpty()) BodyZone.entries else it.zones }
        .toSet()

/**
 * Silhouettes keyed by exact style string. Each top outline is a chain of segments made by line
 * and quad, and each glass entry is one pane given by its corner points, four per pane in every
 * entry here. Pane counts differ by style: one for coupe and convertible, two for sedan, three for
 * wagon and van. The "neutral" key must stay, because outlineFor falls back to it through
 * getValue, and removing it makes that lookup throw NoSuchElementException for any unknown style.
 */
private val outlines: Map<String, BodyOutline> = mapOf(
    "sedan" to BodyOutline(
        sillY = 316f, wheelRadius = 70f, nose = point(8, 268),
        top = listOf(
            quad(48, 190, 6, 206), line(120, 178), quad(300, 152, 208, 156),
            quad(430, 52, 348, 70), line(655, 46), quad(800, 132, 772, 50),
            line(945, 142), quad(994, 232, 998, 164), line(992, 282),
        ),
        glass = listOf(
            listOf(point(330, 146), point(452, 72), point(548, 70), point(548, 146)),
            listOf(point(568, 70), point(700, 70), point(770, 146), point(568, 146)),
        ),
    ),
    "hatchback" to BodyOutline(
        sillY = 316f, wheelRadius = 70f, nose = point(8, 268),
        top = listOf(
            quad(48, 190, 6, 206), line(120, 178), quad(300, 152, 208, 156),
            quad(430, 52, 348, 70), line(700, 50), quad(800, 64, 772, 52),
            quad(918, 176, 926, 92), line(944, 236), quad(958, 280, 964, 262),
        ),
        glass = listOf(
            listOf(point(330, 146), point(452, 72), point(548, 70), point(548, 146)),
            listOf(point(568, 70), point(700, 68), point(766, 146), point(568, 146)),
        ),
    ),
    "wagon" to BodyOutline(
        sillY = 316f, wheelRadius = 70f, nose = point(8, 268),
        top = listOf(
            quad(48, 190, 6, 206), line(120, 178), quad(300, 152, 208, 156),
            quad(430, 52, 348, 70), line(830, 48), quad(902, 64, 886, 50),
            quad(972, 168, 976, 96), line(986, 232), quad(990, 278, 996, 254),
        ),
        glass = listOf(
            listOf(point(330, 146), point(452, 72), point(548, 70), point(548, 146)),
            listOf(point(568, 70), point(760, 68), point(760, 146), point(568, 146)),
            listOf(point(780, 68), point(846, 68), point(890, 146), point(780, 146)),
        ),
    ),
    "coupe" to BodyOutline(
        sillY = 314f, wheelRadius = 72f, nose = point(8, 266),
        top = listOf(
            quad(46, 192, 4, 208), line(120, 182), quad(300, 156, 206, 160),
            quad(452, 62, 362, 76), line(600, 58), quad(880, 146, 800, 66),
            line(946, 150), quad(992, 236, 998, 170), line(990, 284),
        ),
        glass = listOf(
            listOf(point(352, 150), point(474, 80), point(596, 76), point(716, 150)),
        ),
    ),
    "convertible" to BodyOutline(
        sillY = 314f, wheelRadius = 72f, nose = point(8, 266),
        top = listOf(
            quad(46, 192, 4, 208), line(120, 182), quad(300, 156, 206, 160),
            quad(430, 84, 350, 98), quad(520, 128, 470, 120), line(930, 140),
            quad(990, 232, 996, 168), line(988, 284),
        ),
        glass = listOf(
            listOf(point(360, 132), point(430, 86), point(456, 88), point(432, 132)),
        ),
    ),
    "crossover" to BodyOutline(
        sillY = 300f, wheelRadius = 86f, nose = point(14, 252),
        top = listOf(
            quad(52, 170, 10, 188), line(130, 156), quad(306, 140, 214, 144),
            quad(426, 30, 340, 44), line(740, 24), quad(868, 44, 838, 24),
            quad(958, 150, 966, 58), line(980, 226), quad(972, 268, 984, 258),
        ),
        glass = listOf(
            listOf(point(340, 152), point(438, 44), point(548, 40), point(548, 152)),
            listOf(point(568, 40), point(736, 38), point(838, 152), point(568, 152)),
        ),
    ),
    "suv" to BodyOutline(
        sillY = 296f, wheelRadius = 90f, nose = point(8, 238),
        top = listOf(
            quad(42, 138, 0, 156), line(120, 122), quad(300, 106, 204, 110),
            quad(396, 26, 326, 38), line(780, 18), quad(872, 26, 852, 18),
            quad(946, 96, 958, 34), line(972, 206), quad(988, 258, 994, 232),
        ),
        glass = listOf(
            listOf(point(330, 144), point(412, 40), point(548, 36), point(548, 144)),
            listOf(point(568, 36), point(748, 32), point(844, 144), point(568, 144)),
        ),
    ),
    "pickup" to BodyOutline(
        sillY = 298f, wheelRadius = 88f, nose = point(8, 244),
        top = listOf(
            quad(44, 152, 2, 170), line(120, 138), quad(300, 116, 204, 120),
            quad(404, 40, 330, 52), line(650, 36), quad(678, 148, 692, 56),
            line(972, 150), quad(990, 266, 996, 214),
        ),
        glass = listOf(
            listOf(point(330, 140), point(420, 54), point(548, 50), point(548, 140)),
            listOf(point(568, 50), point(646, 48), point(646, 140), point(568, 140)),
        ),
    ),
    "van" to BodyOutline(
        sillY = 312f, wheelRadius = 74f, nose = point(8, 262),
        top = listOf(
            quad(40, 168, 2, 186), line(110, 150), quad(240, 120, 180, 126),
            quad(320, 34, 268, 44), line(880, 26), quad(946, 60, 944, 30),
            line(970, 180), quad(986, 274, 992, 232),
        ),
        glass = listOf(
            listOf(point(302, 130), point(346, 44), point(470, 42), point(470, 130)),
            listOf(point(490, 42), point(660, 40), point(660, 130), point(490, 130)),
            listOf(point(680, 40), point(870, 38), point(900, 130), point(680, 130)),
        ),
    ),
    "neutral" to BodyOutline(
        sillY = 308f, wheelRadius = 76f, nose = point(8, 258),
        top = listOf(
            quad(46, 178, 4, 194), line(120, 166), quad(300, 140, 206, 144),
            quad(428, 50, 344, 66), line(690, 46), quad(830, 110, 806, 50),
            line(944, 132), quad(990, 226, 996, 160), line(988, 276),
        ),
        glass = listOf(
            listOf(point(332, 142), point(444, 68), point(548, 64), point(548, 142)),
            listOf(point(568, 64), point(692, 62), point(768, 142), point(568, 142)),
        ),
    ),
)

/**
 * Helpers keep the table short: point wraps an x, y pair in a BodyPoint, and line builds a segment
 * from one point only.
 */
private fun point(x: Int, y: Int) = BodyPoint(x, y)
/**
 * Only the end point is passed here. quad below also passes the point built from cx and cy as a
 * second argument, and its argument order is end point first, then the cx, cy point.
 */
private fun line(x: Int, y: Int) = OutlineSegment(point(x, y))
private fun quad(x: Int, y: Int, cx: Int, cy: Int) =
    OutlineSegment(point(x, y), point(cx, cy))

/**
 * Lookup is an exact, case-sensitive map match. outlineFor("suv") returns the suv silhouette,
 * while "SUV" or any unlisted style returns the neutral one instead of failing.
 */
fun outlineFor(style: String): BodyOutline = outlines[style] ?: outlines.getValue("neutral")

/** Дата окончания гарантии; null, если срок не задан или не положителен. */
fun warrantyEnd(installed: LocalDate, months: Int?): LocalDate? =
    if (months != null && months > 0) {
        // Runs only for a positive month count, so null, 0 or -3 months all give null. plusMonths
        // clamps the day to the last valid day of the target month when the install day does not
        // exist there.
        installed.plusMonths(months.toLong())
    } else null

/**
 * Inclusive of the end date: when until equals today, isBefore is false, so the warranty still
 * counts as active on its final day and stops only the day after.
 */
fun warrantyActive(until: LocalDate, today: LocalDate): Boolean =
    !until.isBefore(today)
