package ru.rennono.inucar.feature.expenses

/** Запись, к которой прикреплялся чек, исчезла до окончания загрузки. */
internal class ReceiptTargetGone : IllegalStateException()
