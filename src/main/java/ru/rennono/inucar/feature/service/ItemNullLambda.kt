package ru.rennono.inucar.feature.service

// Default content type: every item has none.
private object ItemNullLambda : (Any?) -> Nothing? {
    /**
     * The item is ignored, so the result never depends on list contents.
     */
    override fun invoke(item: Any?): Nothing? = null
}
