package ru.rennono.inucar.feature.tryon

/**
 * All try-on catalogs. The label helpers turn a [TryOnLook] id set into
 * human-readable lines.
 */
class TryOnCatalog private constructor(
    val films: List<Film>,
    val vinyl: List<VinylFilm>,
    val wheels: List<CatalogOption>,
    val bodykits: List<CatalogOption>,
    val tints: List<CatalogOption>,
    val calipers: List<CatalogOption>,
    val lights: List<CatalogOption>,
    val extras: List<CatalogOption>,
    val presets: List<LookPreset>,
) {
    /**
     * A film id listed twice keeps its last entry.
     */
    private val filmsById = films.associateBy { it.id }
    private val vinylById = vinyl.associateBy { it.id }
    /**
     * An id present in two option lists keeps the entry from the later list, so labels shows that
     * one; extras wins over wheels.
     */
    private val optionsById =
        (wheels + bodykits + tints + calipers + lights + extras).associateBy { it.id }

    fun film(id: String): Film? = filmsById[id]

    /** Brand, code and name of a film (manufacturer, SKU and name for vinyl), blank parts skipped. */
    fun filmDetail(id: String): String? {
        // Catalog films are looked up before vinyl, so an id present in both shows the film's
        // parts.
        film(id)?.let { film -> return listOf(film.brand, film.code, film.name).filter { it.isNotBlank() }.joinToString(" · ") }
        vinylById[id]?.let { film -> return listOf(film.manufacturer, film.officialSku, film.name).filter { it.isNotBlank() }.joinToString(" · ") }
        return null
    }

    /** Display lines for the look's film and every selected part. */
    fun labels(look: TryOnLook): List<String> = buildList<String> {
        // A catalog film's title comes first. A vinyl id shows as manufacturer and SKU, and an id
        // found in neither adds no line.
        look.filmId?.let { id ->
            film(id)?.title?.let(this::add)
                ?: vinylById[id]?.let { film -> "${film.manufacturer} ${film.officialSku}" }?.let(this::add)
        }
        (listOfNotNull(look.bodykitId, look.wheelsId, look.calipersId) + look.tintIds + look.lightsIds + look.extraIds)
            .forEach { optionsById[it]?.labelRu?.let(this::add) }
    }

    /** A copy with [updated] as its films. */
    fun withFilms(updated: List<Film>): TryOnCatalog =
        // Presets follow the film set: a preset whose film is neither in the
        // updated films nor a vinyl film is dropped.
        TryOnCatalog(
            films = updated,
            vinyl = vinyl,
            wheels = wheels,
            bodykits = bodykits,
            tints = tints,
            calipers = calipers,
            lights = lights,
            extras = extras,
            presets = presets.filter { preset ->
                preset.selection.filmId == null ||
                    updated.any { it.id == preset.selection.filmId } ||
                    vinylById.containsKey(preset.selection.filmId)
            },
        )

    /** A copy whose option lists are replaced wherever [options] returns one,
     *  and whose presets are replaced when [presets] is given. Every preset
     *  must still resolve against the merged catalog. */
    fun withReferences(
        options: (String) -> List<CatalogOption>?,
        presets: List<LookPreset>?,
    ): TryOnCatalog {
        // A null from options keeps that group's current list, while an empty list replaces it.
        val merged = TryOnCatalog(
            films = films,
            vinyl = vinyl,
            wheels = options("wheels") ?: wheels,
            bodykits = options("bodykits") ?: bodykits,
            tints = options("tints") ?: tints,
            calipers = options("calipers") ?: calipers,
            lights = options("lights") ?: lights,
            extras = options("extras") ?: extras,
            presets = presets ?: this.presets,
        )
        // The id sets are built once, so each preset check below is a set lookup instead of a list
        // scan.
        val wheelIds = merged.wheels.map { it.id }.toSet()
        val bodykitIds = merged.bodykits.map { it.id }.toSet()
        val calipersIds = merged.calipers.map { it.id }.toSet()
        val tintIds = merged.tints.map { it.id }.toSet()
        val lightsIds = merged.lights.map { it.id }.toSet()
        val extraIds = merged.extras.map { it.id }.toSet()
        // Throws IllegalArgumentException if any preset names an id the merged catalog lacks.
        // Films are checked against this catalog because films and vinyl carry over unchanged.
        require(
            merged.presets.all { preset ->
                val sel = preset.selection
                (sel.filmId == null || sel.filmId in filmsById || vinylById.containsKey(sel.filmId)) &&
                    (sel.wheelsId == null || sel.wheelsId in wheelIds) &&
                    (sel.bodykitId == null || sel.bodykitId in bodykitIds) &&
                    (sel.calipersId == null || sel.calipersId in calipersIds) &&
                    tintIds.containsAll(sel.tintIds) &&
                    lightsIds.containsAll(sel.lightsIds) &&
                    extraIds.containsAll(sel.extraIds)
            },
        )
        return merged
    }

    companion object {
        /**
         * Every key is read and decoded before construction, so a decoding failure fails the whole
         * load and no partial catalog results.
         */
        fun load(read: (String) -> String): TryOnCatalog = TryOnCatalog(
            films = tryOnJson.decodeFromString(read("films")),
            vinyl = tryOnJson
                .decodeFromString<VinylSnapshot>(read("catalog-v2-vinyl"))
                .items,
            wheels = tryOnJson.decodeFromString(read("wheels")),
            bodykits = tryOnJson.decodeFromString(read("bodykits")),
            tints = tryOnJson.decodeFromString(read("tints")),
            calipers = tryOnJson.decodeFromString(read("calipers")),
            lights = tryOnJson.decodeFromString(read("lights")),
            extras = tryOnJson.decodeFromString(read("extras")),
            presets = tryOnJson.decodeFromString(read("presets")),
        )
    }
}
