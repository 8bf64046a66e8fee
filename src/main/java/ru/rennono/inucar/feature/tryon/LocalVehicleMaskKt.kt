/*
 * Finds evenly coloured regions in packed RGB pixel frames by flood fill, starting from a touch
 * point or from fixed probe grids, and turns the results into selection decisions and live-mask
 * states. Touches are first mapped into normalized frame coordinates. selectLocalVehicleMask grows
 * one region, and the scan helper runs it at many probes, dropping regions that overlap an earlier
 * one. The remaining functions are pure checks that map frame timing, session ids, mask evidence
 * and camera permission flags to enum outcomes.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.math.abs

/**
 * Six live probes: three columns at two rows near the vertical middle of the frame.
 */
private val liveTargetProbes = listOf(0.42f, 0.58f).flatMap { y ->
    listOf(0.25f, 0.5f, 0.75f).map { LocalMaskPoint(it, y) }
}
const val LiveMaskMaxAgeMillis = 350L

/**
 * Photo probes add a 5x5 grid after the live probes, 31 points in all, so regions reached by live
 * probes are kept first during deduplication.
 */
private val photoTargetProbes = liveTargetProbes + listOf(0.17f, 0.33f, 0.5f, 0.67f, 0.83f)
    .flatMap { y -> listOf(0.17f, 0.33f, 0.5f, 0.67f, 0.83f).map { x -> LocalMaskPoint(x, y) } }

/** Переводит координаты касания во view в нормированные координаты кадра, вписанного по центру (FIT). */
fun localMaskPoint(
    x: Float,
    y: Float,
    viewWidth: Int,
    viewHeight: Int,
    frameWidth: Int,
    frameHeight: Int,
): LocalMaskPoint? {
    if (minOf(viewWidth, viewHeight, frameWidth, frameHeight) <= 0) return null
    // The smaller ratio makes the whole frame fit. E.g. view 1000x1000 and frame 200x100 give
    // scale 5 and a visible area of 1000x500 with 250 px bands above and below, so touch y=500
    // maps to 0.5.
    val scale = minOf(viewWidth / frameWidth.toFloat(), viewHeight / frameHeight.toFloat())
    val visibleWidth = frameWidth * scale
    val visibleHeight = frameHeight * scale
    val point = LocalMaskPoint(
        x = (x - (viewWidth - visibleWidth) / 2f) / visibleWidth,
        y = (y - (viewHeight - visibleHeight) / 2f) / visibleHeight,
    )
    return point.takeIf(LocalMaskPoint::isInside)
}

/**
 * Ищет связный участок рядом с выбранной точкой и возвращает только его локальный mask.
 * Если цвет слишком далёк от эталона или участок упирается в границу кадра, возвращает null.
 */
fun selectLocalVehicleMask(
    pixels: IntArray,
    width: Int,
    height: Int,
    point: LocalMaskPoint,
    referenceColor: Int? = null,
): LocalVehicleMask? {
    // Frames under 8 px on a side, or whose size does not match the pixel count, are rejected; the
    // Long multiply avoids Int overflow.
    if (minOf(width, height) < 8 || width.toLong() * height != pixels.size.toLong()) return null
    if (!point.isInside) return null
    val startX = (point.x * width).toInt().coerceIn(0, width - 1)
    val startY = (point.y * height).toInt().coerceIn(0, height - 1)
    // The seed may not lie on the border, because reaching any border pixel rejects the region
    // anyway.
    if (startX !in 1 until width - 1 || startY !in 1 until height - 1) return null
    val start = startY * width + startX
    val seedColor = pixels[start]
    // With a reference colour, the seed must be within 24 per channel of it, and growth then
    // compares against the reference rather than the seed.
    if (referenceColor != null && colorDistance(seedColor, referenceColor) > 24) return null
    val tolerance = 48
    val targetColor = referenceColor ?: seedColor
    // visited is a breadth-first queue of pixel indices, with size as its tail and cursor as its
    // head; alpha serves both as the seen set and as the output mask, with 0xFF marking pixels
    // inside.
    val visited = IntArray(pixels.size)
    val alpha = ByteArray(pixels.size)
    var size = 1
    visited[0] = start
    alpha[start] = (-1).toByte()
    var minX = startX
    var maxX = startX
    var minY = startY
    var maxY = startY
    var cursor = 0
    // Enqueues an unseen neighbour whose largest channel difference from the target is at most 48;
    // marking it before enqueueing prevents duplicates.
    fun include(neighbor: Int) {
        if (alpha[neighbor] == 0.toByte() && colorDistance(targetColor, pixels[neighbor]) <= tolerance) {
            alpha[neighbor] = (-1).toByte()
            visited[size++] = neighbor
        }
    }
    while (cursor < size) {
        val index = visited[cursor++]
        val x = index % width
        val y = index / width
        // Border pixels are checked when they are dequeued, before their neighbours are added, so
        // index-1 and index+width never wrap or leave the array. Growth past 65% of the frame also
        // aborts.
        if (x == 0 || x == width - 1 || y == 0 || y == height - 1 || size > pixels.size * 0.65) return null
        minX = minOf(minX, x)
        maxX = maxOf(maxX, x)
        minY = minOf(minY, y)
        maxY = maxOf(maxY, y)
        include(index - 1)
        include(index + 1)
        include(index - width)
        include(index + width)
    }
    val coverage = size.toDouble() / pixels.size
    val boxWidth = maxX - minX + 1
    val boxHeight = maxY - minY + 1
    // Regions under 1% of the frame or thinner than 3 px in either direction are dropped.
    if (coverage < 0.01 || minOf(boxWidth, boxHeight) < 3) return null
    val compactness = size.toDouble() / (boxWidth * boxHeight)
    // Confidence is bounding-box fill capped by a coverage ramp. E.g. coverage 0.05 and fill 0.8
    // give min(0.8, 0.5) = 0.5. Because the cap is always above 0.3, rejection depends only on
    // fill being under 0.3.
    val confidence = minOf(compactness, 0.3 + coverage * 4)
    return if (confidence < 0.3) null else LocalVehicleMask(alpha, width, height, seedColor, confidence, coverage)
}

/** Считает маски одним участком, если их IoU не меньше 0.55. */
fun matchesLocalVehicleMask(anchor: LocalVehicleMask, current: LocalVehicleMask): Boolean {
    // Masks of different sizes never match.
    if (anchor.width != current.width || anchor.height != current.height) return false
    var overlap = 0
    var union = 0
    for (index in anchor.opacity.indices) {
        val inAnchor = anchor.opacity[index] != 0.toByte()
        val inCurrent = current.opacity[index] != 0.toByte()
        if (inAnchor && inCurrent) overlap++
        if (inAnchor || inCurrent) union++
    }
    // E.g. 60 shared pixels in a union of 100 gives 0.6, which matches; two empty masks give a
    // union of 0 and do not match.
    return union > 0 && overlap / union.toDouble() >= 0.55
}

private data class LocalTargetCandidate(val point: LocalMaskPoint, val mask: LocalVehicleMask)

private fun scanLocalTargets(
    pixels: IntArray,
    width: Int,
    height: Int,
    points: List<LocalMaskPoint>,
    minimumCoverage: Double,
): List<LocalTargetCandidate> {
    val unique = mutableListOf<LocalTargetCandidate>()
    for (point in points) {
        val mask = selectLocalVehicleMask(pixels, width, height, point) ?: continue
        // Probes are handled in list order, and the first mask of each region is kept. Later masks
        // below minimumCoverage, or with IoU of at least 0.55 against a kept mask, are skipped.
        if (mask.coverage < minimumCoverage || unique.any { matchesLocalVehicleMask(it.mask, mask) }) continue
        unique += LocalTargetCandidate(point, mask)
    }
    return unique
}

fun localPhotoMaskDecision(
    pixels: IntArray, width: Int, height: Int, point: LocalMaskPoint?,
): LocalPhotoMaskDecision {
    // An explicit point selects exactly its own region, without a reference colour; otherwise the
    // photo grid is scanned with a 6% coverage floor.
    if (point != null) {
        return selectLocalVehicleMask(pixels, width, height, point)
            ?.let(LocalPhotoMaskDecision::Selected) ?: LocalPhotoMaskDecision.Unavailable
    }
    val candidates = scanLocalTargets(pixels, width, height, photoTargetProbes, 0.06)
    // Candidate points are offered from left to right.
    val left = candidates.map(LocalTargetCandidate::point).sortedBy(LocalMaskPoint::x)
    return if (left.isEmpty()) LocalPhotoMaskDecision.Unavailable else LocalPhotoMaskDecision.Choose(left)
}

/** Сканирует живой кадр по пробным точкам; статус зависит от числа найденных различных участков. */
fun assessLocalTargets(pixels: IntArray, width: Int, height: Int): LiveTargetChoices {
    val candidates = scanLocalTargets(pixels, width, height, liveTargetProbes, minimumCoverage = 0.01)
    val points = candidates.map(LocalTargetCandidate::point).sortedBy(LocalMaskPoint::x)
    // No region maps to Lost, one to Unselected, and several to Ambiguous.
    val status = when (points.size) {
        0 -> LiveTarget.Lost
        1 -> LiveTarget.Unselected
        else -> LiveTarget.Ambiguous
    }
    return LiveTargetChoices(status, points)
}

private fun channelDifference(left: Int, right: Int, shift: Int): Int =
    abs(((left ushr shift) and 0xff) - ((right ushr shift) and 0xff))

/**
 * This is the largest per-channel difference over the low three bytes; the top byte is ignored.
 */
private fun colorDistance(left: Int, right: Int): Int =
    maxOf(
        channelDifference(left, right, 16),
        channelDifference(left, right, 8),
        channelDifference(left, right, 0),
    )

/**
 * Converts to milliseconds only for realtime-based, positive timestamps that are not later than
 * receipt; otherwise it returns -1, which liveFrameOffReason reports as InvalidTime.
 */
fun liveCameraCaptureTime(timestampNanos: Long, receivedNanos: Long, realtime: Boolean): Long =
    if (realtime && timestampNanos in 1..receivedNanos) timestampNanos / 1_000_000 else -1L

/**
 * Проверяет, что кадр относится к текущему потоку и не старше LiveMaskMaxAgeMillis.
 */
fun liveFrameOffReason(
    capturedAt: Long,
    frameStream: Long,
    currentStream: Long,
    now: Long,
): LiveMaskOff? = when {
    // A stream mismatch is reported before timing. E.g. captured 1000 and now 1351 is 351 ms old
    // and Stale, while now 1350 passes.
    frameStream != currentStream -> LiveMaskOff.SessionChanged
    capturedAt < 0L || now < capturedAt -> LiveMaskOff.InvalidTime
    now - capturedAt > LiveMaskMaxAgeMillis -> LiveMaskOff.Stale
    else -> null
}

fun liveMaskOffReason(
    evidence: LiveMaskEvidence?,
    generation: Long,
    frame: Long,
    now: Long,
): LiveMaskOff? = when {
    // Order matters: the session and frame checks come before the target state, then confidence
    // must be finite within 0.3..1.0, then frame timing is checked with generation as the stream
    // id, and hasMask is checked last.
    evidence == null -> LiveMaskOff.NoMask
    evidence.generation != generation -> LiveMaskOff.SessionChanged
    // Evidence from a frame newer than the one being shown is rejected.
    evidence.frame > frame -> LiveMaskOff.FutureFrame
    evidence.target == LiveTarget.Unselected -> LiveMaskOff.NoLock
    evidence.target == LiveTarget.Ambiguous -> LiveMaskOff.Ambiguous
    evidence.target == LiveTarget.Lost -> LiveMaskOff.Lost
    !evidence.confidence.isFinite() || evidence.confidence !in 0.3..1.0 -> LiveMaskOff.LowConfidence
    else -> liveFrameOffReason(evidence.capturedAt, evidence.generation, generation, now) ?: when {
        evidence.hasMask -> null
        else -> LiveMaskOff.NoMask
    }
}

fun labCameraAccess(
    forceDemo: Boolean,
    hasCamera: Boolean,
    granted: Boolean,
    denied: Boolean,
    resumed: Boolean,
): LabCameraAccess = when {
    // Demo overrides everything else; a granted permission gives Ready only while resumed; granted
    // is tested before denied, so it wins if both flags are set.
    forceDemo -> LabCameraAccess.Demo
    !hasCamera -> LabCameraAccess.NoCamera
    granted -> if (resumed) LabCameraAccess.Ready else LabCameraAccess.Paused
    denied -> LabCameraAccess.Denied
    else -> LabCameraAccess.AwaitingPermission
}
