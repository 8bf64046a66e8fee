package ru.rennono.inucar.feature.tryon.interior

// Шаги редактора руля; next - следующий шаг или null для последнего.
enum class WheelStep {
    Rim,        // обод
    Paddles,    // лепестки
    Center;     // центр руля

    /**
     * Follows declaration order, Rim, Paddles, Center, then null; reordering changes the flow.
     */
    val next: WheelStep? get() = entries.getOrNull(ordinal + 1)
}
