package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.feature.account.ClientContractsFolder
import ru.rennono.inucar.feature.studiowork.clientorder.StudioOrderDestination
import ru.rennono.inucar.feature.studiowork.team.StudioMemberRoot
import ru.rennono.inucar.ui.shell.PendingRoute

/** RU: режим студийного участника — обработчик ссылок и overlay клиентского
 *  заказа. Ссылки передаются в `model.openClientOrder` /
 *  `model.receiveStudioInvitation`. */
object StudioLinksWiring : StudioLinksWire {
    /**
     * Returns whatever `links.receive` reports, so the caller learns whether this wiring consumed
     * the link.
     */
    override fun receiveLink(scope: WiringScope, raw: String): Boolean {
        val model = scope.model
        // The order route is read once here, so each link is judged against the route as it stands
        // when the link arrives.
        return model.studioMember.links.receive(
            raw,
            model.orderRoute.value,
            model::openClientOrder,
            model::receiveStudioInvitation,
        )
    }

    @Composable
    override fun OrderOverlay(scope: WiringScope, event: PendingRoute, onClose: () -> Unit) {
        StudioOrderDestination(scope, event, onClose)
    }

    @Composable
    override fun MemberRoot(scope: WiringScope, route: PendingRoute?, content: @Composable () -> Unit) {
        StudioMemberRoot(scope, route, content)
    }

    /** Членство участника студии. `null`, пока членство не подтверждено, идёт
     *  вступление, сеанс не текущий или участник не привязан к `scope.handle`. */
    @Composable
    override fun membership(scope: WiringScope): StudioMembership? {
        val member = scope.model.studioMember
        // Collection pauses while the lifecycle is below STARTED, so a hidden screen may see a
        // stale membership.
        val state by member.state.collectAsStateWithLifecycle()
        // All four checks must pass. A stored membership still yields null if, say, it is
        // confirmed but joining is true.
        return state.membership.takeIf {
            state.confirmed && !state.joining && scope.isCurrent() && scope.handle?.let { member.isAttached(it) } == true
        }
    }

    /** Приватные контракты клиента. RU: показываются только при `unlocked`,
     *  наличии аккаунта в записях и текущем сеансе ([WiringScope.isCurrent]). */
    @Composable
    override fun ClientContracts(
        scope: WiringScope,
        preferredVin: String?,
        unlocked: Boolean,
    ) {
        val records = scope.records ?: return
        if (!unlocked || records.accountId == null) return
        // `scope::isCurrent` is also handed to the folder, so currency can be queried again later
        // instead of relying on this single check.
        if (!scope.isCurrent()) return
        ClientContractsFolder(records, true, preferredVin, scope::isCurrent)
    }
}
