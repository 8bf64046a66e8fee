/*
 * Renders the client at a list index as a member card titled with the client's name.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.rennono.inucar.data.StudioMemberClient

class StudioMemberClientsContent(
    private val items: List<StudioMemberClient>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val client = items[i]

        // orEmpty passes an empty details string instead of null when the phone is missing.
        MemberCard(title = client.name, details = client.phone.orEmpty())
    }
}
