/*
 * Immutable back-stack navigation over EuroStage: go pushes the current stage onto history, and
 * back pops the latest one.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroPath(
    val stage: EuroStage = EuroStage.Start,
    val history: List<EuroStage> = emptyList(),
) {
    fun go(next: EuroStage) = EuroPath(next, history + stage)

    fun back(): EuroPath {
        // With empty history, back returns this unchanged.
        val prev = history.lastOrNull() ?: return this
        return EuroPath(prev, history.dropLast(1))
    }
}
