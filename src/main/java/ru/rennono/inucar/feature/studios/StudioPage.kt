/*
 * Lists the pages a studio flow can move between.
 */
package ru.rennono.inucar.feature.studios

enum class StudioPage {
    Tariffs,
    Compare,
    TrialForm,
    TrialStatus,
    Inside,
    Chat,
}
