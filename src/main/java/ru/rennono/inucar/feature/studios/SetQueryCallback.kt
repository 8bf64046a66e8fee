/*
 * Passes a query string through unchanged to the view model's setQuery.
 */
package ru.rennono.inucar.feature.studios

private class SetQueryCallback(
    private val model: StudiosViewModel,
) : (String) -> Unit {
    override fun invoke(
        query: String,
    ) {
        model.setQuery(query)
    }
}
