/*
 * Converts an InteriorLook into a snapshot of plain values and back again. from() walks the
 * InteriorZone entries the look holds and stores each setup's colours as rgb ints and any
 * non-default stitch as a WireStitch. toLook() rebuilds the setups through Zone.toSetup. encoded()
 * writes the snapshot as JSON with the shared tryOnJson.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable
import ru.rennono.inucar.feature.tryon.tryOnJson

/**
 * Снимок интерьера в виде **простых** значений (материал / цвет как rgb), а не
 * отрисованных bitmap'ов. Сериализуется в JSON через [encoded].
 */
@Serializable
data class InteriorRenderSelection(val zones: Map<InteriorZone, Zone>, val wheel: SteeringWheelConfig? = null) {

    @Serializable
    data class Zone(
        val material: InteriorMaterial? = null,
        val color: Int? = null,
        val sideColor: Int? = null,
        /**
         * Строчка шва. Плоское представление [InteriorStitch] ради JSON; `null` —
         * строчка по умолчанию.
         */
        val stitch: WireStitch? = null,
    ) {
        /**
         * Each rgb is matched against the zone's own palette first, so a palette colour comes back
         * as that entry. An unmatched value becomes InteriorColor.custom, and a null stitch
         * restores InteriorStitch().
         */
        fun toSetup(zone: InteriorZone): ZoneSetup = ZoneSetup(
            material = material,
            color = color?.let { c -> zone.colors.firstOrNull { it.rgb == c } ?: InteriorColor.custom(c) },
            sideColor = sideColor?.let { c -> zone.colors.firstOrNull { it.rgb == c } ?: InteriorColor.custom(c) },
            stitch = stitch?.let { InteriorStitch(it.color, it.diamond) } ?: InteriorStitch(),
        )
    }

    /** Строчка в рецепте — см. [Zone.stitch]. */
    @Serializable
    data class WireStitch(val color: InteriorThread, val diamond: Boolean)

    fun encoded(): String = tryOnJson.encodeToString(serializer(), this)

    /** Обратное преобразование в [InteriorLook]. */
    fun toLook(): InteriorLook = InteriorLook(
        zones = zones.mapValues { (zone, z) -> z.toSetup(zone) },
        wheel = wheel,
    )

    companion object {
        fun from(look: InteriorLook): InteriorRenderSelection {
            val built = buildMap {
                for (zone in InteriorZone.entries) {
                    // Zones missing from look.zones are skipped, so the snapshot keeps only zones
                    // the look has.
                    if (!look.zones.containsKey(zone)) continue
                    // A stitch equal to InteriorStitch() is stored as null, which is the default
                    // that toSetup falls back to.
                    val s = look.setup(zone)
                    put(
                        zone,
                        Zone(
                            material = s.material,
                            color = s.color?.rgb,
                            sideColor = s.sideColor?.rgb,
                            stitch = (s.stitch.takeIf { it != InteriorStitch() })
                                ?.let { WireStitch(it.color, it.diamond) },
                        ),
                    )
                }
            }
            return InteriorRenderSelection(built, look.wheel)
        }
    }
}
