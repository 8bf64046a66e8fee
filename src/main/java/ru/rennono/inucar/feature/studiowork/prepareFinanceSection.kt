package ru.rennono.inucar.feature.studiowork

/**
 * Подготовить финансовые данные состояния рабочего места.
 */
internal suspend fun prepareFinanceSection(state: StudioWorkspaceState) {
    // Any exception from prepareFinance reaches the caller unhandled.
    state.prepareFinance()
}
