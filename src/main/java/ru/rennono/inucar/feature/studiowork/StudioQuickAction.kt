/*
 * Pairs each quick action with two Android string resource IDs, one for its label and one for its
 * hint caption.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.R

/** A quick action with its label and caption string resources. */
enum class StudioQuickAction(val label: Int, val caption: Int) {
    order(R.string.sw_quick_order, R.string.sw_quick_order_hint),
    booking(R.string.sw_quick_booking, R.string.sw_quick_booking_hint),
    /**
     * The label uses the add-client string, unlike the other entries, whose labels use
     * quick-action strings.
     */
    client(R.string.sw_add_client, R.string.sw_quick_client_hint),
    car(R.string.sw_quick_car, R.string.sw_quick_car_hint),
    expense(R.string.sw_quick_expense, R.string.sw_quick_expense_hint),
    tryOn(R.string.sw_quick_tryon, R.string.sw_quick_tryon_hint),
}
