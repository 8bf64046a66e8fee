/*
 * App sections that a role's sections list can include.
 */
package ru.rennono.inucar.data

enum class StudioMemberSection {
    Orders,
    Clients,
    Cars
}
