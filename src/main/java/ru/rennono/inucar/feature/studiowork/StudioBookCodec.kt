package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object StudioBookCodec {
    // Descriptors of the typed objects by JSON path; "[]" marks the items of a list.
    private val schemas: Map<String, SerialDescriptor> = mapOf(
        "" to StudioBook.serializer().descriptor,
        "company" to StudioCompany.serializer().descriptor,
        "company.vat" to StudioVat.serializer().descriptor,
        "company.vat.included" to StudioVat.Included.serializer().descriptor,
        "services[]" to StudioService.serializer().descriptor,
        "clients[]" to StudioClient.serializer().descriptor,
        "cars[]" to StudioCar.serializer().descriptor,
        "orders[]" to StudioOrder.serializer().descriptor,
        "orders[].lines[]" to StudioOrderLine.serializer().descriptor,
        "looks[]" to StudioLook.serializer().descriptor,
        "signatures[]" to StudioSignature.serializer().descriptor,
        "inspections[]" to StudioInspection.serializer().descriptor,
        "inspections[].intake" to StudioIntake.serializer().descriptor,
        "inspections[].marks[]" to StudioDamageMark.serializer().descriptor,
        "inspections[].marks[].photos[]" to StudioMarkPhoto.serializer().descriptor,
        "articles[]" to StudioArticle.serializer().descriptor,
        "staff[]" to StudioStaff.serializer().descriptor,
        "staff[].defaultRate" to StudioPayRate.serializer().descriptor,
        "staff[].salary" to StudioMonthlySalary.serializer().descriptor,
        "accruals[]" to StudioAccrual.serializer().descriptor,
        "operations[]" to StudioMoneyOperation.serializer().descriptor,
        "accounts[]" to StudioMoneyAccount.serializer().descriptor,
        "recurring[]" to StudioRecurringExpense.serializer().descriptor,
        "leads[]" to StudioLead.serializer().descriptor,
        "certificates[]" to StudioCertificate.serializer().descriptor,
        "certificates[].items[]" to StudioCertificateItem.serializer().descriptor,
    )

    fun decode(text: String): StudioBookFile {
        val parsed = studioJson.parseToJsonElement(text) as? JsonObject
            ?: throw SerializationException("Invalid studio book")
        // Certificate items are normalized before reading
        val raw = (parsed["certificates"] as? JsonArray)?.let { certificates ->
            JsonObject(parsed + ("certificates" to JsonArray(certificates.map { item ->
                val certificate = item as? JsonObject ?: return@map item
                studioLegacyCertificateItemIds(certificate) ?: certificate
            })))
        } ?: parsed
        val hidden = mutableMapOf<String, List<JsonElement>>()
        val readableCompany = raw["company"]?.let { read(StudioCompany.serializer(), it) }
        val formatVersion = raw["formatVersion"]?.number?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()
            ?: throw SerializationException("Missing studio format version")
        val company = readableCompany ?: StudioCompany.empty
        // Items that cannot be read are kept aside so they survive the next save
        fun <T> list(name: String, codec: KSerializer<T>, optional: Boolean = false): List<T> {
            val element = raw[name]
            if (optional && (element == null || element is JsonNull)) return emptyList()
            val array = element as? JsonArray ?: throw SerializationException("Invalid studio list: $name")
            val unreadable = mutableListOf<JsonElement>()
            val readable = array.mapNotNull { item ->
                read(codec, item).also { if (it == null) unreadable += item }
            }
            hidden[name] = unreadable
            return readable
        }
        val book = StudioBook(formatVersion = formatVersion,company = company,
            services = list("services", StudioService.serializer()),
            clients = list("clients", StudioClient.serializer()),
            cars = list("cars", StudioCar.serializer()),
            orders = list("orders", StudioOrder.serializer()),
            looks = list("looks", StudioLook.serializer()),
            signatures = list("signatures", StudioSignature.serializer(), true),
            inspections = list("inspections", StudioInspection.serializer(), true),
            articles = list("articles", StudioArticle.serializer(), true),
            staff = list("staff", StudioStaff.serializer(), true),
            accruals = list("accruals", StudioAccrual.serializer(), true),
            operations = list("operations", StudioMoneyOperation.serializer(), true),
            accounts = list("accounts", StudioMoneyAccount.serializer(), true),
            recurring = list("recurring", StudioRecurringExpense.serializer(), true),
            leads = list("leads", StudioLead.serializer(), true),
            certificates = list("certificates", StudioCertificate.serializer(), true),
            updatedAt = raw["updatedAt"]?.let { studioJson.decodeFromJsonElement(StudioInstantSerializer, it) }
                ?: throw SerializationException("Missing studio update timestamp"))
        return StudioBookFile(book, raw, hidden, readableCompany==null&&"company" in raw)
    }

    fun encode(book: StudioBook, previous: StudioBookFile): String {
        // Newer formats are written back unchanged
        if (previous.book.formatVersion > 1) return previous.raw.toString()
        val typed = studioJson.encodeToJsonElement(StudioBook.serializer(), book).jsonObject
        val certificates = typed.getValue("certificates").jsonArray.map { item ->
            val certificate = item.jsonObject
            if (certificate["kind"] == JsonPrimitive("amount")) JsonObject(certificate - "kind" - "items") else certificate
        }
        val merged = merge(JsonObject(typed + ("certificates" to JsonArray(certificates))), previous.raw, "", previous.unreadable)
        val safe = if (previous.companyReadOnly) JsonObject(merged + ("company" to previous.raw.getValue("company"))) else merged
        return safe.toString()
    }

    private fun <T> read(codec: KSerializer<T>, value: JsonElement): T? =
        try {
            studioJson.decodeFromJsonElement(codec, value)
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun getKey(item: JsonObject): String? = (item["id"] as? JsonPrimitive)?.contentOrNull?.lowercase()

    // Keeps raw keys the schema does not know, merges known nested objects,
    // matches list items by id and appends the items that could not be read.
    private fun merge(typed: JsonObject, raw: JsonObject, path: String,
        hidden: Map<String, List<JsonElement>>
    ): JsonObject = buildJsonObject {
        val known = schemas[path]?.elementNames?.toSet() ?: emptySet()
        for ((key, value) in raw) if (key !in known && key !in typed) put(key, value)
        for ((key, newValue) in typed) {
            val old = raw[key]; val child = if (path.isEmpty()) key else "$path.$key"; var value = newValue
            if (value is JsonObject && old is JsonObject && child in schemas) value = merge(value, old, child, hidden)
            else if (value is JsonObject && old is JsonObject && child == "company.vat.none")
                value = JsonObject(old + value)
            else if (value is JsonArray && child + "[]" in schemas) {
                val rawItems = ((old as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList())
                    .mapNotNull { item -> getKey(item)?.let { it to item } }.toMap()
                value = JsonArray(value.map { item -> val id=(item as? JsonObject)?.let(::getKey);val oldItem=id?.let(rawItems::get); if(item is JsonObject&&oldItem!=null)merge(item,oldItem,"$child[]",hidden) else item }+(hidden[child]?:emptyList()))
            }
            put(key, value)
        }
    }
}
