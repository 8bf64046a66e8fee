package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/** Обёртка задания рендера. */
@Serializable data class RenderEnvelope(val job: RenderJob)
