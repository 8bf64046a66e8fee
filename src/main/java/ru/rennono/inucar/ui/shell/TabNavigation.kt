package ru.rennono.inucar.ui.shell

import java.util.Locale
import java.util.UUID

import ru.rennono.inucar.feature.tryon.tryOnCanonicalUuid

/**
 * Pure navigation state for the shell.
 *
 * Keeping this out of Compose lets the persistence and back rules be unit tested.
 * A vehicle is stored separately per tab, so opening one in Garage does not
 * retarget Profile.
 *
 * The personal-session owner and slot are saved together with the vehicle
 * selections, because the selections are valid only for that owner.
 */
data class TabNavigation(
    val selectedTab: AppTab = AppTab.TryOn,
    val vehicleId: String? = null,
    val profileVehicleId: String? = null,
    private val personalOwner: String? = null,
    val personalSlot: String? = null,
) {
    fun select(tab: AppTab) = copy(selectedTab = tab)

    /**
     * Revalidate persisted vehicle detail ownership with the current account.
     *
     * The owner key and the vehicle selections were saved together. A missing or
     * malformed record, or one of another owner, yields a fresh slot without
     * vehicle selections.
     */
    fun attachPersonal(
        accountId: String?,
        saved: ArrayList<String>?,
        newSlot: () -> String = { UUID.randomUUID().toString() },
    ): TabNavigation {
        // The owner key is lowercased, so account IDs "ABC" and "abc" both give "account/abc". A
        // null account gives "guest".
        val owner = ownerKey(accountId)
        // A record is used only with exactly four entries, the same owner key and a non-blank
        // slot. An example is ["account/abc", slot, vehicle, profileVehicle].
        val restored = saved.takeIf { it?.size == 4 && it[0] == owner && it[1].isNotBlank() }
        return copy(
            vehicleId =
                restored
                    ?.get(2)
                    ?.let { value -> tryOnCanonicalUuid(value)?.toString() },
            profileVehicleId =
                restored
                    ?.get(3)
                    ?.let { value -> tryOnCanonicalUuid(value)?.toString() },
            personalOwner = owner,
            personalSlot = restored?.get(1) ?: newSlot(),
        )
    }

    /**
     * Returns null until attachPersonal has set an owner and slot, and again after detachPersonal.
     */
    fun savePersonal(): ArrayList<String>? = personalOwner?.let { owner ->
        personalSlot?.let { slot ->
            arrayListOf(
                owner,
                slot,
                vehicleId.orEmpty(),
                profileVehicleId.orEmpty(),
            )
        }
    }

    /**
     * The vehicles are cleared together with the owner, because the selections are valid only for
     * that owner.
     */
    fun detachPersonal() = clearVehicles().copy(personalOwner = null, personalSlot = null)

    /**
     * Keep personal selections only when account records are ready and belong to
     * the current sign-in state; otherwise drop them.
     */
    fun forVisibleOwner(
        recordsReady: Boolean,
        accountId: String?,
    ): TabNavigation = if (recordsReady && personalOwner == ownerKey(accountId)) {
        this
    } else {
        detachPersonal()
    }

    private fun ownerKey(accountId: String?): String =
        accountId
            ?.lowercase(Locale.ROOT)
            ?.let { "account/$it" } ?: "guest"

    fun openVehicle(id: String) = copy(vehicleId = id)

    fun openProfileVehicle(id: String) = copy(profileVehicleId = id)

    /** Closes the vehicle detail of the selected tab. */
    fun closeVehicle(): TabNavigation = if (selectedTab == AppTab.Profile) {
        // Every tab other than Profile closes the shared vehicleId.
        copy(profileVehicleId = null)
    } else {
        copy(vehicleId = null)
    }

    fun shouldPopOnTap(tab: AppTab) = tab == selectedTab && tab.popsOnReselection

    /** Drops the vehicle selections of both tabs. */
    fun clearVehicles() = copy(vehicleId = null, profileVehicleId = null)

    /**
     * Platform back follows the top route in the current tab.
     * Sign-in shown above the Profile tab wins over a selected Profile vehicle.
     */
    fun backAction(signInOpen: Boolean): BackAction? = when {
        // Order matters here. In Profile, an open sign-in is handled before a selected vehicle.
        // Any tab other than TryOn falls back to StartTab, and TryOn yields null.
        selectedTab == AppTab.Garage && vehicleId != null -> BackAction.CloseVehicle
        selectedTab == AppTab.Profile && signInOpen -> BackAction.SignIn
        selectedTab == AppTab.Profile && profileVehicleId != null -> BackAction.CloseVehicle
        selectedTab != AppTab.TryOn -> BackAction.StartTab
        else -> null
    }

    companion object {
        fun restore(
            taskTab: String?,
            lastTab: String?,
        ): TabNavigation = TabNavigation(
            listOf(taskTab, lastTab).firstNotNullOfOrNull { saved ->
                AppTab.entries.firstOrNull { it.name == saved }
            } ?: AppTab.TryOn,
        )
    }
}
