package ru.rennono.inucar.data

import kotlinx.serialization.json.Json

/** The one Json instance for API bodies and stored records; unknown keys from newer servers are skipped. */
val apiJson: Json = Json { ignoreUnknownKeys = true }
