package ru.rennono.inucar.feature.tryon

/** Сохранённый проект примерки, прочитанный из синхронизируемой записи образов. */
data class SavedTryOnProject(
    val id: String,
    val title: String,
    val createdAtMs: Long?,
    val selection: TryOnLook,
    val sourceHash: String?,
    val previewHash: String?,
    val previewCreatedAtMs: Long?,
    val previewCoverage: Double?,
    /** `vehicleID` записи как канонический UUID; null, если поля нет или оно не разбирается. */
    val vehicleId: String? = null,
)
