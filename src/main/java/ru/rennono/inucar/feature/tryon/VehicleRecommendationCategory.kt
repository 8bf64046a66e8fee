/*
 * Names the three kinds of vehicle recommendation: film, wheels and bodykit.
 */
package ru.rennono.inucar.feature.tryon

enum class VehicleRecommendationCategory { Film, Wheels, Bodykit }
