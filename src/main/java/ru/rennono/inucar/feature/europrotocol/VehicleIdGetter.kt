/*
 * Function value returning each Vehicle's String id through a property reference.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.data.Vehicle

internal val VehicleIdGetter: (Vehicle) -> String = Vehicle::id
