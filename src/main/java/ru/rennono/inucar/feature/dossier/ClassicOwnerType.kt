/*
 * Lists owner kinds, each carrying its title string resource, and Unknown uses the generic owner
 * label.
 */
package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.R

enum class ClassicOwnerType(val title: Int) {
    Person(R.string.garage_classic_owner_person),
    Company(R.string.garage_classic_owner_company),
    Unknown(R.string.garage_classic_owner),
}
