/*
 * Builds an in-memory lookup of maintenance schedules and supply rows, grouped by normalized make
 * and then by normalized model. The read path decodes both JSON streams, readSchedules cleans the
 * schedule rows, and fromRows passes the lists to the constructor, which builds one MakeReference
 * per make. Every lookup first resolves the make through forMake, with an alias fallback.
 * findSchedule falls back to the closest generation entry, and findSupplies narrows rows by year,
 * then generation, then engine volume.
 */
package ru.rennono.inucar.feature.service

import java.io.InputStream
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Справочники для экранов обслуживания: регламенты ТО ([SCHEDULES]) и расходники
 * ([SUPPLIES]), сгруппированные по марке и модели.
 *
 * Для моделей, которых нет в справочниках, возвращается «нет данных».
 */
class ServiceReferenceIndex private constructor(
    schedules: List<ServiceSchedule>,
    supplies: List<VehicleSupplies>,
) {

    /**
     * Counts rows as passed in, before MakeReference drops duplicate models.
     */
    val scheduleCount: Int = schedules.size
    val suppliesCount: Int = supplies.size

    /**
     * Must be declared before makes, because Kotlin runs property initializers in order and makes
     * reads this map.
     */
    private val byMake: Map<String, MakeReference> = indexMakes(schedules, supplies)

    /** Марки в написании справочника. */
    val makes: List<String> = byMake.values
        .map { it.name }
        .sortedBy { it.lowercase() }

    /**
     * An unknown make yields an empty list.
     */
    fun models(make: String): List<String> =
        forMake(make)?.models.orEmpty()

    fun findSchedule(make: String, model: String): ServiceSchedule? {
        // A model whose key is empty returns null before the make is looked up.
        val key = referenceKey(model).ifEmpty { return null }
        val reference = forMake(make) ?: return null
        return reference.scheduleByModel[key]
            ?: if (reference.knowsModel(model)) {
                // Only used when the model resolves by name or through supply rows; picks the
                // longest schedule model that the request is a generation variant of, else the
                // entry stored under the empty key.
                reference.scheduleByModel.values
                    // Предпочитаем наиболее точное (самое длинное) имя поколения.
                    .filter { isGenerationVariant(model, it.model) }
                    .maxByOrNull { it.model.length }
                    ?: reference.scheduleByModel[""]
            } else {
                // Модель марке неизвестна: «нет данных» вместо произвольного профиля.
                null
            }
    }

    /**
     * Расходники для модели: строки сужаются по году, затем по поколению, затем по объёму
     * двигателя. Если по поколению или объёму ничего не совпало, это сужение не применяется.
     */
    fun findSupplies(
        make: String,
        model: String,
        year: Int? = null,
        generation: String? = null,
        engineLiters: Double? = null,
    ): List<VehicleSupplies> {
        // An unknown make or an empty model key gives an empty list.
        val reference = forMake(make) ?: return emptyList()
        if (referenceKey(model).isEmpty()) return emptyList()
        // Materialized because it is filtered again below; a row with null years passes any year
        // filter.
        val candidates = reference.rowsForModel(model)
            .filter { row ->
                row.hasContent &&
                    (year == null || row.years?.contains(year) != false)
            }
            .toList()
        // Уточнение по поколению только если названное поколение реально совпало с тегом
        // строки; иначе оставляем весь набор.
        val tokens = modelTokens(generation.orEmpty())
        // No generation tokens means no generation narrowing.
        val matched = if (tokens.isEmpty()) emptyList() else
            candidates.filter { row -> row.namesGeneration(tokens) }
        // sortedByDescending is stable, so rows with oil data move first and otherwise keep their
        // order.
        val baseRows = (matched.ifEmpty { candidates })
            .sortedByDescending { it.oil?.hasContent == true }

        // Local copy so the checks below smart-cast it to Double.
        val engine = engineLiters
        // Volume narrowing is skipped for missing, NaN, infinite or non-positive volumes, and when
        // fewer than two rows remain.
        if (
            engine == null ||
            !engine.isFinite() ||
            engine <= 0.0 ||
            baseRows.size < 2
        ) {
            return baseRows
        }

        // Rounds to one decimal, e.g. 1.58 → 16 → 1.6, before the 0.051 tolerance is applied, so
        // 1.55 still matches 1.6.
        val engineValue = (engine * 10).roundToInt() / 10.0

        // Допуск 0,05 л на округление объёма в справочнике.
        fun matchesVolume(value: Double, volumes: List<Double>): Boolean =
            volumes.any { volume -> abs(volume - value) < 0.051 }

        val volumeRanked = baseRows.map { row -> row to engineVolumes(row.engine.orEmpty()) }
        // Narrows only when at least one row matches; otherwise the unnarrowed list is returned.
        if (volumeRanked.any { (_, volumes) -> matchesVolume(engineValue, volumes) }) {
            // Строки без указанного объёма не отбрасываются.
            return volumeRanked
                .filter { (_, volumes) -> volumes.isEmpty() || matchesVolume(engineValue, volumes) }
                .map { (row, _) -> row }
        }
        return baseRows
    }

    private fun forMake(make: String): MakeReference? {
        val key = referenceKey(make)
        // Alias values are used directly as byMake keys, so they must already be in normalized
        // form.
        byMake[key]?.let { return it }
        // Запасной путь — псевдонимы марок.
        return makeAliases[key]?.let(byMake::get)
    }

    private class MakeReference(
        /** Написание марки из справочника. */
        val name: String,
        schedules: List<ServiceSchedule>,
        supplies: List<VehicleSupplies>,
    ) {
        /**
         * distinctBy keeps the first schedule per key; associateBy alone would keep the last.
         */
        val scheduleByModel: Map<String, ServiceSchedule> = schedules
            .distinctBy { referenceKey(it.model) }
            .associateBy { referenceKey(it.model) }

        /**
         * Rows with a null model are grouped under referenceKey of an empty string.
         */
        private val suppliesByModel: Map<String, List<VehicleSupplies>> = supplies
            .groupBy { referenceKey(it.model.orEmpty()) }

        /** Канонизированный ключ → каноническое имя; первое корректное написание выигрывает. */
        private val modelNames: Map<String, String> =
            (schedules.map { it.model } + supplies.mapNotNull { it.model })
                .filter { it.isNotBlank() }
                .distinctBy { referenceKey(it) }
                .associateBy { referenceKey(it) }

        /**
         * Названия моделей для списка: вариант поколения скрывается, если в справочнике
         * есть его базовая модель.
         */
        val models: List<String> = modelNames.values
            .filter { model ->
                val own = modelTokens(model)
                (1 until own.size).none { n ->
                    val shared = own.take(n).joinToString("")
                    // The joined prefix is used directly as a key, so it only hides the model when
                    // it equals a listed model's key. For a model with three tokens, prefixes of
                    // one and two tokens are checked.
                    val owner = modelNames[shared]
                    owner != null && isGenerationVariant(model, owner)
                }
            }
            .sortedBy { it.lowercase() }

        /**
         * True for a listed name, or when any supply group resolves to the model as the same key
         * or a generation relation.
         */
        fun knowsModel(model: String): Boolean =
            modelNames.containsKey(referenceKey(model)) || rowsForModel(model).any()

        fun rowsForModel(model: String): Sequence<VehicleSupplies> {
            val key = referenceKey(model)
            // Scans every model group lazily on each call.
            return suppliesByModel.asSequence().flatMap { (rowKey, rows) ->
                val canonical = modelNames[rowKey].orEmpty()
                // The exact key, or a group that is a generation variant of the requested model,
                // contributes all its rows.
                if (rowKey == key || isGenerationVariant(canonical, model)) {
                    rows.asSequence()
                } else if (isGenerationVariant(model, canonical)) {
                    // Запрошено уточнённое поколение: оставляем строки, где оно названо.
                    val generation = modelTokens(model).drop(modelTokens(canonical).size)
                    rows.asSequence().filter { it.namesGeneration(generation) }
                } else {
                    emptySequence()
                }
            }
        }
    }

    companion object {
        const val SCHEDULES = "reference/to-reglamenty-v1.json"
        const val SUPPLIES = "reference/rashodniki-v1.json"

        /**
         * ignoreUnknownKeys tolerates extra JSON fields; coerceInputValues replaces nulls and
         * unknown enum values with property defaults where they exist.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        private fun indexMakes(
            schedules: List<ServiceSchedule>,
            supplies: List<VehicleSupplies>,
        ): Map<String, MakeReference> {
            val schedulesByMake = schedules.groupBy { referenceKey(it.make) }
            val suppliesByMake = supplies.groupBy { referenceKey(it.make) }
            // Takes the union of makes found in either list.
            return (schedulesByMake.keys + suppliesByMake.keys).associateWith { key ->
                val makeSchedules = schedulesByMake[key].orEmpty()
                val makeSupplies = suppliesByMake[key].orEmpty()
                // Prefers the schedule spelling of the make. The key comes from one of the two
                // groupings, so when no schedule has it, the supply list has at least one row.
                MakeReference(
                    name = makeSchedules.firstOrNull()?.make ?: makeSupplies.first().make,
                    schedules = makeSchedules,
                    supplies = makeSupplies,
                )
            }
        }

        /** Читает оба справочника из потоков и строит индекс. */
        fun read(schedules: InputStream, supplies: InputStream): ServiceReferenceIndex =
            fromRows(
                schedules = readSchedules(schedules).models,
                supplies = readSupplies(supplies).models,
            )

        /**
         * Takes the rows as given; the interval and job filtering happens only in readSchedules.
         */
        fun fromRows(
            schedules: List<ServiceSchedule>,
            supplies: List<VehicleSupplies>,
        ): ServiceReferenceIndex = ServiceReferenceIndex(schedules, supplies)

        /**
         * Drops schedules without valid intervals and, in the rest, jobs without a schedule; copy
         * keeps the other fields.
         */
        fun readSchedules(input: InputStream): ReferenceFile<ServiceSchedule> =
            json.decodeFromStream<ReferenceFile<ServiceSchedule>>(input)
                .let { file ->
                    file.copy(
                        models = file.models
                            .filter { it.hasValidIntervals }
                            .map { schedule -> schedule.copy(jobs = schedule.jobs.filter { it.hasSchedule }) },
                    )
                }

        /**
         * Supplies are not filtered here; findSupplies skips rows without content at lookup time.
         */
        fun readSupplies(input: InputStream): ReferenceFile<VehicleSupplies> =
            json.decodeFromStream<ReferenceFile<VehicleSupplies>>(input)
    }
}
