/*
 * Loads the account's stored operation, yielding null unless its key matches the initial
 * operation's key.
 */
package ru.rennono.inucar.feature.tryon

fun loadCurrentOperation(
    flow: TryOnFlow,
    account: String,
    initial: PendingTryOn
): PendingTryOn? = flow.store.load(account)?.takeIf { it.key == initial.key }
