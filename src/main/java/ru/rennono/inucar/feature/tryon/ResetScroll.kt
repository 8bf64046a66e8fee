/*
 * Loads a garage page for one fixed owner, starting from the given cursor.
 */
package ru.rennono.inucar.feature.tryon

private class ResetScroll(private val api: TryOnApi, private val owner: String) :
    suspend (String) -> TryOnGaragePage {
    override suspend fun invoke(cursor: String): TryOnGaragePage = api.garage(owner, cursor)
}
