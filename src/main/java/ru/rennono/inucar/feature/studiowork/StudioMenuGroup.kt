/*
 * Groups a list of StudioSection items under a title Int, which may be null.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioMenuGroup(val title: Int?, val sections: List<StudioSection>)
