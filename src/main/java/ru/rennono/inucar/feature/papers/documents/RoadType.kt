package ru.rennono.inucar.feature.papers.documents

/** Road document types and their second attachment slot. */
enum class RoadType(val key: String, val secondSlot: String) {
    REGISTRATION("registration", "backFileName"),
    POLICY("policy", "attachmentFileName"),
    ;

    /**
     * Every type shares the front photo slot; only the second slot differs.
     */
    val slots: List<String> get() = listOf("photoFileName", secondSlot)
}
