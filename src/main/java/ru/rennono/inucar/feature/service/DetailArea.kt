/*
 * Lists the detailing zones of a car, each tied to the DetailGroup it belongs to and a string
 * resource id for its title. Declaration order sets each entry's ordinal and its place in entries,
 * and here it runs group by group in the same order as DetailGroup.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Зона кузова, стёкол и света, колёс или салона. */
enum class DetailArea(val group: DetailGroup, @StringRes val title: Int) {
    /**
     * Twelve body zones; a new body zone placed elsewhere would break the group-by-group order.
     */
    hood(DetailGroup.body, R.string.service_detail_area_hood),
    frontBumper(DetailGroup.body, R.string.service_detail_area_frontbumper),
    frontFenders(DetailGroup.body, R.string.service_detail_area_frontfenders),
    roof(DetailGroup.body, R.string.service_detail_area_roof),
    pillars(DetailGroup.body, R.string.service_detail_area_pillars),
    frontDoors(DetailGroup.body, R.string.service_detail_area_frontdoors),
    rearDoors(DetailGroup.body, R.string.service_detail_area_reardoors),
    mirrors(DetailGroup.body, R.string.service_detail_area_mirrors),
    sills(DetailGroup.body, R.string.service_detail_area_sills),
    rearFenders(DetailGroup.body, R.string.service_detail_area_rearfenders),
    trunkLid(DetailGroup.body, R.string.service_detail_area_trunklid),
    rearBumper(DetailGroup.body, R.string.service_detail_area_rearbumper),
    /**
     * Headlights sit in the glass and light group next to the three glass zones.
     */
    headlights(DetailGroup.glassAndLight, R.string.service_detail_area_headlights),
    windshield(DetailGroup.glassAndLight, R.string.service_detail_area_windshield),
    sideGlass(DetailGroup.glassAndLight, R.string.service_detail_area_sideglass),
    rearGlass(DetailGroup.glassAndLight, R.string.service_detail_area_rearglass),
    /**
     * This is the only area in its group; it shares its name with DetailGroup.wheels, but the two
     * are separate constants.
     */
    wheels(DetailGroup.wheels, R.string.service_detail_area_wheels),
    /**
     * Seven interior zones close the list.
     */
    cabinAll(DetailGroup.interior, R.string.service_detail_area_cabinall),
    seats(DetailGroup.interior, R.string.service_detail_area_seats),
    ceiling(DetailGroup.interior, R.string.service_detail_area_ceiling),
    doorCards(DetailGroup.interior, R.string.service_detail_area_doorcards),
    trunkSpace(DetailGroup.interior, R.string.service_detail_area_trunkspace),
    steeringWheel(DetailGroup.interior, R.string.service_detail_area_steeringwheel),
    plastic(DetailGroup.interior, R.string.service_detail_area_plastic),
}
