package ru.rennono.inucar.feature.tryon

// Итог сверки состояния рендера.
enum class ReconcileResult { Done, Retry }
