/*
 * Passes a StudioPage argument unchanged to the view model's openPage.
 */
package ru.rennono.inucar.feature.studios

private class OpenPageCallback(
    private val model: StudiosViewModel,
) : (StudioPage) -> Unit {
    override fun invoke(
        page: StudioPage,
    ) {
        model.openPage(page)
    }
}
