package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.R

enum class LookCategory(val title: Int) {
    Presets(R.string.tryon_presets),
    Film(R.string.tryon_film),
    Wheels(R.string.tryon_wheels),
    Bodykit(R.string.tryon_bodykit),
    Tint(R.string.tryon_tint),
    Calipers(R.string.tryon_calipers),
    Lights(R.string.tryon_lights),
    Extras(R.string.tryon_extras),
    PaintCode(R.string.volna3_tryon_paint_code),
    ;

    /** Каталог-список для категории. */
    fun options(catalog: TryOnCatalog): List<CatalogOption> = when (this) {
        // Film, presets and paint code have no list here and get an empty one.
        Wheels -> catalog.wheels
        Bodykit -> catalog.bodykits
        Tint -> catalog.tints
        Calipers -> catalog.calipers
        Lights -> catalog.lights
        Extras -> catalog.extras
        else -> emptyList()
    }

    /** Какие id этой категории стоят в выборе. */
    fun selected(look: TryOnLook): List<String> = when (this) {
        Wheels -> listOfNotNull(look.wheelsId)
        Bodykit -> listOfNotNull(look.bodykitId)
        Tint -> look.tintIds
        Calipers -> listOfNotNull(look.calipersId)
        Lights -> look.lightsIds
        Extras -> look.extraIds
        Film -> listOfNotNull(look.filmId)
        // These categories hold no ids of their own, so nothing shows as selected.
        Presets, PaintCode -> emptyList()
    }

    /** Очистить выбор этой категории. */
    fun clear(look: TryOnLook): TryOnLook = when (this) {
        // Clearing wheels also drops the diameter, so it is not left behind without a wheel.
        Wheels -> look.copy(
            wheelsId = null,
            wheelDiameter = null,
        )

        Bodykit -> look.copy(bodykitId = null)
        Tint -> look.copy(tintIds = emptyList())
        Calipers -> look.copy(calipersId = null)
        Lights -> look.copy(lightsIds = emptyList())
        Extras -> look.copy(extraIds = emptyList())
        Film -> look.copy(filmId = null)
        // Clearing presets resets the whole look to defaults, not just one field.
        Presets -> TryOnLook()
        // Paint code has nothing to clear here, so the look comes back unchanged.
        PaintCode -> look
    }

    /** Выбрать/снять опцию. */
    fun select(
        look: TryOnLook,
        option: CatalogOption,
        all: List<CatalogOption>,
    ): TryOnLook = when (this) {
        Wheels -> look.selectWheel(option)
        // Обвес и суппорт стоят одни — повторный тап снимает.
        Bodykit -> look.copy(bodykitId = option.id.takeIf { it != look.bodykitId })
        // Тонировка, свет, защиты — переключение внутри своей группы.
        Tint -> look.copy(tintIds = toggleCatalogOption(look.tintIds, option, all) { it.scope })
        Calipers -> look.copy(calipersId = option.id.takeIf { it != look.calipersId })
        Lights -> look.copy(lightsIds = toggleCatalogOption(look.lightsIds, option, all) { it.zone })
        Extras -> look.copy(extraIds = toggleCatalogOption(look.extraIds, option, all) { it.kind })
        // Плёнка, пресеты и палитра здесь не выбираются.
        else -> look
    }

    /** Заголовок группы над опцией (колёса, защиты) либо null. */
    fun group(option: CatalogOption): Int? = when (this) {
        // Any kind other than "repaint", null included, is grouped under wheel styles.
        Wheels -> if (option.kind == "repaint") {
            R.string.tryon_wheel_repaint
        } else {
            R.string.tryon_wheel_styles
        }

        // Any kind other than "roof", null included, is grouped under antichrome.
        Extras -> if (option.kind == "roof") {
            R.string.tryon_roof
        } else {
            R.string.tryon_antichrome
        }
        else -> null
    }
}
