package ru.rennono.inucar.feature.handbook

/** Сохраняет выбранную запись каталога для автомобиля из [state]. */
internal suspend fun catalogueRecordSave(state: VehiclePaintState, record: PaintRecord) {
    // The save result is ignored, and the vehicle id always comes from state.
    state.save(PaintSelection.catalogue(state.vehicle.id, record))
}
