package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

/**
 * Interior-слой: настройки зон, руль и опциональный пресет.
 */
@Serializable
data class InteriorLook(
    val zones: Map<InteriorZone, ZoneSetup> = emptyMap(),
    val wheel: SteeringWheelConfig? = null,
    val preset: InteriorPreset? = null,
) {
    /**
     * Each stored zone must have a selection and be valid for its zone, so a switched-off zone is
     * absent rather than stored empty. Decoded JSON that breaks this throws.
     */
    init {
        zones.forEach { (zone, setup) ->
            require(setup.hasSelection && setup.validFor(zone))
        }
    }

    /** Выбран руль или включена хоть одна зона (пресет сам по себе — не включённый слой). */
    val hasSelection: Boolean get() = wheel != null || zones.isNotEmpty()

    /** Состояние зоны; для не тронутой зоны — новый «всё выключено» [ZoneSetup]. */
    fun setup(zone: InteriorZone): ZoneSetup = zones[zone] ?: ZoneSetup()

    /** Та же [setup] → тот же инстанс; ручное изменение зоны сбрасывает пресет. */
    fun withZone(zone: InteriorZone, setup: ZoneSetup): InteriorLook {
        // This compares with setup(zone), so setting an untouched zone to the default ZoneSetup()
        // returns this and keeps the preset.
        if (setup == setup(zone)) return this
        require(setup.validFor(zone))
        // An empty setup drops the key, which keeps the init rule.
        val newZones = if (setup.hasSelection) zones + (zone to setup) else zones - zone
        return copy(zones = newZones, preset = null)
    }

    /**
     * Подставляет пресет: его зоны заменяют набор целиком.
     */
    fun applyPreset(preset: InteriorPreset): InteriorLook =
        copy(zones = preset.zones(), preset = preset)
}
