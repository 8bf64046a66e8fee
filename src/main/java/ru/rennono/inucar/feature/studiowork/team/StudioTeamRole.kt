/*
 * Defines the serializable team roles, each carrying string resource ids for its title and
 * summary; kotlinx.serialization encodes them by constant name.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

import ru.rennono.inucar.R

@Serializable
enum class StudioTeamRole(
    val title: Int,
    val summary: Int,
) {
    master(R.string.swb_master, R.string.swb_master_summary),
    admin(R.string.swb_admin, R.string.swb_admin_summary),
    manager(R.string.swb_manager, R.string.swb_manager_summary),
}
