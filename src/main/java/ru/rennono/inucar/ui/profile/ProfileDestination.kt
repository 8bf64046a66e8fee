/*
 * Defines the profile screens, how each one reacts to reselection, and which guide title to show.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.R

enum class ProfileDestination {
    Home,
    FreeTryons,
    Notifications,
    Settings,
    Language,
    AddVehicle;

    /**
     * Reselecting keeps the current screen only while a vehicle is being checked or on AddVehicle;
     * otherwise it goes Home.
     */
    fun onReselect(checkingVehicle: Boolean): ProfileDestination {
        return if (checkingVehicle || this == AddVehicle) this else Home
    }
}

fun profileGuideTitle(signedIn: Boolean): Int =
    if (signedIn) R.string.profil_tryon_free else R.string.profil_tryon_guide
