/*
 * Renders the car at a list index as a member card. The card's title is the car's title, and its
 * details come from the plate plus the name of the client that the book finds for the car's client
 * ID.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMemberCar

class StudioMemberCarsContent(
    private val items: List<StudioMemberCar>,
    private val book: StudioMemberBook
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val car = items[i]

        // When book.client returns null, null goes to memberDetails as the client name.
        MemberCard(title = car.title, details = memberDetails(car.plate, book.client(car.clientID)?.name))
    }
}
