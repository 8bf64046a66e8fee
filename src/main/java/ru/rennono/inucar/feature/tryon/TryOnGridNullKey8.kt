package ru.rennono.inucar.feature.tryon

// Default content type of the grid items: every item gets null.
object TryOnGridNullKey8 : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every grid item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
