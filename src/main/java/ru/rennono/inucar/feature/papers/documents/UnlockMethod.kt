package ru.rennono.inucar.feature.papers.documents

/** How the user unlocks protected content. */
enum class UnlockMethod { BIOMETRIC, CREDENTIAL }
