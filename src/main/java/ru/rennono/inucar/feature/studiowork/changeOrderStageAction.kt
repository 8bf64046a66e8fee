package ru.rennono.inucar.feature.studiowork

/**
 * Сменить этап заказа: ссылка на метод рабочего пространства
 * [StudioWorkspaceState.changeOrderStage].
 */
fun changeOrderStageAction(
    state: StudioWorkspaceState,
): (String, StudioOrderStatus, StudioOrderStatus) -> Unit = state::changeOrderStage
