package ru.rennono.inucar.feature.tryon

import android.content.Context
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Seeds the fixture vehicle record when it is missing, then optionally imports the lab result fixture.
internal suspend fun registerLabJournal(data: TryOnLabData, includeResult: Boolean, context: Context) {
    // An existing record is kept, so repeated registration never overwrites it.
    if (data.records.get("vehicle", "43b3a5ec-03e1-4a2d-b1ef-9c256fa10e61") == null) {
        data.records.upsert(
            "vehicle",
            "43b3a5ec-03e1-4a2d-b1ef-9c256fa10e61",
            buildJsonObject {
                put("v", 1)
                put("brand", "InUCar")
            },
        )
    }
    // The result import runs only after the vehicle record exists.
    if (includeResult) importLabResultFixture(context, data.projects)
}
