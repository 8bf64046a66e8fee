package ru.rennono.inucar.feature.service

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

/** Типы работ обслуживания. */
val serviceWorks: List<String> = listOf(
    "engineOil", "airFilter", "cabinFilter", "fuelFilter", "brakePads", "brakeFluid",
    "timingBelt", "sparkPlugs", "transmissionOil", "coolant", "tires", "other",
)

fun serviceStep(own: ServicePlan?, schedule: ServiceSchedule?): ServiceStep = when {
    // Своя настройка выигрывает над нормативкой.
    own != null -> ServiceStep(own, ServiceStepOrigin.Own)
    // Ни своей настройки, ни регламента: общий план по умолчанию.
    schedule == null -> ServiceStep(ServicePlan(), ServiceStepOrigin.Common)
    // With neither interval set, the default plan applies and the origin is SelfManaged.
    schedule.intervalKm == null && schedule.intervalMonths == null ->
        ServiceStep(ServicePlan(), ServiceStepOrigin.SelfManaged)
    else -> ServiceStep(
        ServicePlan(
            intervalKm = schedule.intervalKm ?: 0,
            intervalMonths = schedule.intervalMonths ?: 0,
        ),
        // Противоречивые источники дают лишь ориентировочный интервал.
        if (schedule.confidence == ServiceConfidence.Conflicting) ServiceStepOrigin.Orientation
        else ServiceStepOrigin.Factory,
    )
}

/** План шага без указания его источника. */
fun resolvedPlan(own: ServicePlan?, schedule: ServiceSchedule?): ServicePlan =
    serviceStep(own, schedule).plan

// --- расчёт состояния ---

private val performedAtDescending = compareByDescending<ServiceVisit> { it.performedAt }
/**
 * A visit without mileage counts as -1, so on the same date it sorts after visits with mileage.
 */
private val mileageDescending = performedAtDescending
    .thenByDescending { it.mileageKm ?: -1 }

/** Визит, по которому считаем интервал: последний по дате, при равенстве — по пробегу, затем по id. */
val visitOrder: Comparator<ServiceVisit> = mileageDescending
    .thenByDescending { it.id.lowercase() }

/**
 * Расчёт состояния обслуживания: цель по пробегу и дате от последнего визита
 * (или точные значения плана), остаток км и дней, прогнозная дата по среднему
 * суточному пробегу, ведущая ось и срочность. Без визитов возвращает только
 * текущий пробег и последнюю отметку.
 */
fun nextService(
    visits: List<ServiceVisit>,
    marks: List<MileageMark>,
    profileKm: Int?,
    plan: ServicePlan,
    now: LocalDate,
    zone: ZoneId,
): NextService {
    // Шкала пробега: визиты с пробегом и отдельные показания.
    val timeline = visits.mapNotNull { visit ->
        visit.mileageKm?.let { MileageMark(at = visit.performedAt, km = it) }
    } + marks
    val km = (timeline.map { it.km } + listOfNotNull(profileKm)).maxOrNull()

    // Последняя по времени отметка шкалы.
    val latest = timeline.maxByOrNull { it.at }
    // visitOrder sorts newest first, so the minimum is the latest visit; without visits no targets
    // are computed.
    val last = visits.minWithOrNull(visitOrder) ?: return NextService(currentKm = km, latestMark = latest)

    val kmTarget = if (plan.mode == "exact") {
        plan.exactKm?.toLong()
    } else {
        // Интервал 0 означает, что цель по пробегу не считается.
        last.mileageKm?.takeIf { plan.intervalKm > 0 }?.let { it.toLong() + plan.intervalKm }
    }
    val dateTarget = if (plan.mode == "exact") {
        plan.exactDate?.atZone(zone)?.toLocalDate()
    } else {
        plan.intervalMonths.takeIf { it > 0 }?.let {
            // plusMonths clamps to month end: Jan 31 plus one month gives the last day of
            // February.
            last.performedAt.atZone(zone).toLocalDate().plusMonths(it.toLong())
        }
    }

    // Negative once the target is passed: a target of 60000 at 62000 km gives -2000.
    val dueKm = if (kmTarget != null && km != null) kmTarget - km else null
    val dueDays = dateTarget?.let { ChronoUnit.DAYS.between(now, it) }

    // Прогнозная дата достижения цели по пробегу при среднем суточном пробеге.
    var dueDate: LocalDate? = null
    var mileageDate: LocalDate? = null
    if (dueKm != null) {
        averageDailyMileage(timeline, now, zone)?.let { perDay ->
            mileageDate = now.plusDays((dueKm / perDay).roundToLong().coerceAtLeast(0L))
            dueDate = mileageDate
        }
    }
    val axis = when {
        dateTarget != null && dueDate == dateTarget -> ServiceAxis.Both
        // dueDate is always set together with mileageDate, so the !! cannot fail; Mileage wins
        // when the forecast comes before the date target.
        mileageDate != null && (dateTarget == null || dueDate!! < dateTarget) -> ServiceAxis.Mileage
        dateTarget != null && (mileageDate != null || dueKm == null || dueKm > 0L) -> ServiceAxis.Date
        // Reached without a forecast when there is no date target or the km target is already met.
        dueKm != null -> ServiceAxis.Mileage
        else -> ServiceAxis.None
    }

    // dueKm and dueDate carry the absolute targets; the remainders go to dueKmLeft and
    // dueDaysLeft.
    return NextService(
        currentKm = km,
        latestMark = latest,
        targetKm = kmTarget,
        targetDate = dateTarget,
        kmLeft = dueKm,
        daysLeft = dueDays,
        estimate = mileageDate,
        axis = axis,
        due = serviceDue(dueKm, dueDays),
    )
}

/**
 * Средний пробег в сутки. Берутся отметки за последний год; если их меньше
 * двух — вся лента. Нужны минимум две отметки и не меньше 14 дней между
 * самой старой и самой новой.
 */
fun averageDailyMileage(
    timeline: List<MileageMark>,
    now: LocalDate,
    zone: ZoneId,
): Double? {
    val cutoff = now.minusDays(365)
    val recent = timeline.filter { it.at.atZone(zone).toLocalDate() >= cutoff }
    val window = if (recent.size >= 2) recent else timeline
    if (window.size < 2) return null
    val newest = window.maxBy { it.at }
    val oldest = window.minBy { it.at }
    // Считаем по календарным дням в заданной зоне.
    val days = ChronoUnit.DAYS.between(
        oldest.at.atZone(zone).toLocalDate(),
        newest.at.atZone(zone).toLocalDate(),
    )
    // This also prevents division by zero when all marks fall on one day.
    if (days < 14) return null
    // Long subtraction keeps odometer values from overflowing Int. Example: 12000 km over 300 days
    // gives 40 km/day.
    val perDay = (newest.km.toLong() - oldest.km).toDouble() / days
    // Отсекаем неположительные и неправдоподобные значения (больше 1000 км в сутки).
    return perDay.takeIf { it > 0.0 && it <= 1_000.0 }
}

/** Срочность обслуживания по остатку километров и дней. */
fun serviceDue(km: Long?, days: Long?): Due = when {
    km == null && days == null -> Due.None
    (km != null && km < 0) || (days != null && days < 0) -> Due.Overdue
    // Overdue is checked first, so a negative remainder on one axis outweighs a zero on the other.
    km == 0L || days == 0L -> Due.Today
    (km != null && km <= 1_000) || (days != null && days <= 30) -> Due.Soon
    else -> Due.Ok
}
