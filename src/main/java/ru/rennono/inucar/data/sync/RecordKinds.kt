/*
 * Decides which record kind strings sync accepts: the vehicle kind, a book name, or a book name
 * followed by a hyphen and a suffix. The predicates reuse that exact-or-prefix test for particular
 * books, item builds a checked suffixed kind, and headerId derives a fixed UUID-shaped id for each
 * book.
 */
package ru.rennono.inucar.data.sync

import ru.rennono.inucar.data.blobs.sha256

object RecordKinds {
    const val VEHICLE = "vehicle"

    val books: Set<String> = setOf(
        "expenses",
        "service",
        "repairs",
        "detailing",
        "documents",
        "dossier",
        "journal",
        "paint",
        "looks",
        "contracts",
        "studio",
    )

    /**
     * The hyphen is required, so "service-oil" passes but "serviceoil" does not.
     */
    internal fun supports(kind: String): Boolean =
        kind == VEHICLE || books.any { book -> kind == book || kind.startsWith("$book-") }

    internal fun isContract(kind: String): Boolean =
        kind == "contracts" || kind.startsWith("contracts-")

    internal fun hasPrivateOriginals(kind: String): Boolean =
        kind == "documents" || kind.startsWith("documents-") || isContract(kind)

    internal fun isStudio(kind: String): Boolean =
        kind == "studio" || kind.startsWith("studio-")

    fun item(section: String, key: String): String {
        require(section in books)
        val suffix = key.lowercase()
        // The kind is cut to 32 chars, kindFormat's cap; e.g. section "service" with key "Oil"
        // gives "service-oil", and other characters fail the next require.
        val kind = "$section-$suffix".take(32)
        require(kindFormat.matches(kind))
        return kind
    }

    // Builds a deterministic UUID (version 5 layout) from the SHA-256 of the section name.
    fun headerId(section: String): String {
        require(section in books)
        val hex = sha256("inucar-book-meta:$section".toByteArray())
        val variant = ((hex[16].digitToInt(16) and 0x3) or 0x8).toString(16)
        return hex.take(8) + "-" + hex.substring(8, 12) + "-5" +
            hex.substring(13, 16) + "-" + variant + hex.substring(17, 20) +
            "-" + hex.substring(20, 32)
    }
}
