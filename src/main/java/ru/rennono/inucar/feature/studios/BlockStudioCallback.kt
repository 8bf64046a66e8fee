/*
 * Forwards a studio id string to the view model's blockStudio call, nothing else.
 */
package ru.rennono.inucar.feature.studios

private class BlockStudioCallback(
    private val model: StudiosViewModel,
) : (String) -> Unit {
    override fun invoke(
        studioId: String,
    ) {
        model.blockStudio(studioId)
    }
}
