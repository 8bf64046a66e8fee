package ru.rennono.inucar.feature.dossier

/** Signals that the vehicle check needs the consent to be given again. */
internal class VehicleCheckConsentRequired : Exception()
