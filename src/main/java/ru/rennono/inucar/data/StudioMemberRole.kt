/*
 * Serializable member roles, written as lowercase names, each mapping to the sections it may open.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StudioMemberRole {
    @SerialName("master")
    Master,
    @SerialName("admin")
    Admin,
    @SerialName("manager")
    Manager;

    /**
     * Master gets only Orders; Admin and Manager get every section.
     */
    val sections: List<StudioMemberSection>
        get() = if (this == Master) {
            listOf(StudioMemberSection.Orders)
        } else {
            StudioMemberSection.entries
        }
}
