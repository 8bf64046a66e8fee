/*
 * Five field-less constants naming the state a registration page can be in.
 */
package ru.rennono.inucar.feature.dossier

enum class RegistrationPageState {
    Loading,
    Ready,
    Failed,
    RendererGone,
    Unavailable,
}
