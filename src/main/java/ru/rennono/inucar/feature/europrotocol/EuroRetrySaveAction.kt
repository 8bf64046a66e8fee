/*
 * Wraps the wizard's retrySave call as a no-argument function object.
 */
package ru.rennono.inucar.feature.europrotocol

internal class EuroRetrySaveAction(private val wizard: EuroWizardState) : () -> Unit {
    override fun invoke() = wizard.retrySave()
}
