package ru.rennono.inucar.ui.wiring

/** Проверка актуальности экрана для загрузки VIN. */
internal class VinCurrentCheck(private val scope: WiringScope) : () -> Boolean {
    /**
     * Passed to the VIN loader so it can ask repeatedly whether the screen is still current.
     */
    override fun invoke(): Boolean {
        return scope.isCurrent()
    }
}
