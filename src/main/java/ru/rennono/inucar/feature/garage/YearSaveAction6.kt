/*
 * A no-argument action that calls save with the year captured when it was built.
 */
package ru.rennono.inucar.feature.garage

private class YearSaveAction6(
    private val save: (Int) -> Unit,
    private val year: Int,
) : () -> Unit {
    override fun invoke() = save(year)
}
