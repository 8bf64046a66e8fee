/*
 * Holds either a loaded list of signed client contracts or an unavailable marker.
 */
package ru.rennono.inucar.data.local

sealed interface ClientContractBook {
    data class Ready(val contracts: List<SignedClientContract>) : ClientContractBook
    data object Unavailable : ClientContractBook
}
