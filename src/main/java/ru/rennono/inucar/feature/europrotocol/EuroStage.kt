/*
 * Twelve stage constants; declaration order fixes each ordinal and compareTo result.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroStage {
    Start, Conditions, Official, Modes, Invite, Location, A, B, Sketch, Photos, Review, Guest
}
