/*
 * Same forwarding as OpenPageCallback: the page goes to openPage unchanged.
 */
package ru.rennono.inucar.feature.studios

private class OpenPageFromListCallback(
    private val model: StudiosViewModel,
) : (StudioPage) -> Unit {
    override fun invoke(
        page: StudioPage,
    ) {
        model.openPage(page)
    }
}
