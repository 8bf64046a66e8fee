/*
 * Builds a JSON object from the detailing editor's field states and passes it to books.save,
 * together with detailingList, the record id and whether a row already exists. Text fields go
 * through cleaned with a per-field length argument. Numeric fields become null when their text
 * does not parse as an Int.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Сохраняет запись детейлинг-паспорта (новую или правку): собирает из полей редактора объект
 * и передаёт его в [ServiceBooks].
 */
internal suspend fun detailingEditorSave(
    books: ServiceBooks,
    id: String,
    row: BookRow?,
    vehicleId: String?,
    selected: Set<String>,
    shownLifetime: String,
    kindName: MutableState<String>,
    product: MutableState<String>,
    date: MutableState<String>,
    hasDate: MutableState<Boolean>,
    mileage: MutableState<String>,
    kind: DetailKind?,
    place: MutableState<String>,
    placeName: MutableState<String>,
    warranty: MutableState<String>,
    warrantyNumber: MutableState<String>,
    cost: MutableState<String>,
    note: MutableState<String>,
) {
    val list = detailingList
    // The third argument is true only when an existing row is being edited; a null row means a new
    // record.
    books.save(
        list,
        id,
        row != null,
        buildJsonObject {
            put("vehicleID", vehicleId)
            put("kind", kindName.value)
            put("product", product.value.cleaned(80))
            // Известные зоны в порядке перечисления, затем прочие выбранные
            put(
                "areas",
                JsonArray(DetailArea.entries.map { it.name }.filter { it in selected }.plus(selected.filter { it !in DetailArea.entries.map { a -> a.name } }).map { JsonPrimitive(it) }),
            )
            val d = date.value
            // When hasDate is false, null is stored even if the date text is filled.
            put("performedAt", if (hasDate.value) d else null)
            // A value such as "12 000" does not parse, so null is stored.
            put("mileageKm", mileage.value.toIntOrNull())
            // Stored only when positive and the kind has defaultMonths; "0", or a null kind, gives
            // null.
            put("lifetimeMonths", shownLifetime.toIntOrNull()?.takeIf { it > 0 && kind?.defaultMonths != null })
            put("place", place.value)
            // A place other than "otherService" stores an empty string here, never null.
            put(
                "placeName",
                (if (place.value == "otherService") placeName.value.cleaned(60) else null) ?: "",
            )
            // "0" or non-numeric text is stored as null.
            put("warrantyMonths", warranty.value.toIntOrNull()?.takeIf { it > 0 })
            put("warrantyNumber", warrantyNumber.value.cleaned(40))
            put("costRubles", cost.value.toIntOrNull())
            put("note", note.value.cleaned(400))
        },
    )
}
