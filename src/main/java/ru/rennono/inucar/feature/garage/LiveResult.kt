/*
 * Plain score-and-rank pair; unlike its neighbours it is not marked Serializable.
 */
package ru.rennono.inucar.feature.garage

data class LiveResult(val score: Int, val rank: Int)
