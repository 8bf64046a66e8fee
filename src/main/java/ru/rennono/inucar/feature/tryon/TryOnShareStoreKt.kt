/*
 * Adapts share into a reconciler callback that passes the receipt's owner, renderId and key along
 * with the given idempotency key.
 */
@file:JvmName("TryOnShareStoreKt")

package ru.rennono.inucar.feature.tryon

fun TryOnApi.shareReconcile(store: TryOnShareStore): TryOnShareReconcile =
  TryOnShareReconcile(store) { receipt, idempotencyKey -> share(receipt.owner, receipt.renderId, receipt.key, idempotencyKey) }
