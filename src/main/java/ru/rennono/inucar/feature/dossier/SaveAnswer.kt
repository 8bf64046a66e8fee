/*
 * Runs a suspending save, flagging an error on failure and clearing the saving flag however it
 * ends.
 */
package ru.rennono.inucar.feature.dossier

import java.util.concurrent.CancellationException

private suspend fun saveAnswer(
    onSave: suspend (String) -> Unit,
    input: String,
    setError: (Boolean) -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        onSave(input)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(true)
    } finally {
        setSaving(false)
    }
}
