/*
 * Four eligibility states, from Pending through Emergency and Police to Eligible.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroEligibility {
    Pending,
    Emergency,
    Police,
    Eligible
}
