package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.feature.tryon.TryOnShareLink

/** Injected fixture state for tests and previews. */
class InteriorFixture(
    /** Null when no photo is loaded. */
    val photo: InteriorPhoto?,
    val shareLink: ((String) -> TryOnShareLink)? = null,
    val offline: () -> Boolean = { false },
    val render: suspend (InteriorPhoto, InteriorLook) -> InteriorResult,
)
