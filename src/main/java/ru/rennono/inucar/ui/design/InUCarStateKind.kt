/*
 * Lists five state kinds, from Loading to NotFound, as a plain enum.
 */
package ru.rennono.inucar.ui.design

enum class InUCarStateKind {
    Loading,
    Empty,
    Error,
    Offline,
    NotFound,
}
