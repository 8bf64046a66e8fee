package ru.rennono.inucar.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

// MARK: - Заказ-наряд

@Serializable
data class StudioMemberOrder(
    val id: String,
    val number: Int,
    val status: StudioMemberOrderStatus,
    val clientID: String? = null,
    val carID: String? = null,
    val note: String? = null,
    val discountRubles: Int? = null,
    /** Сырой JSON позиций, декодируется при каждом обращении к `items`. Позиция, которую не
     *  удалось декодировать, отбрасывается — одна битая позиция не ломает весь заказ. */
    private val lines: JsonArray? = null,
) {
    val items: List<StudioMemberLine>
        get() = lines.orEmpty().mapNotNull { raw ->
            try {
                apiJson.decodeFromJsonElement(StudioMemberLine.serializer(), raw)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    /** Сумма по позициям `quantity × priceRubles` минус `discountRubles`, не меньше нуля;
     *  `null`, если хоть одна позиция без цены. */
    val totalRubles: Long?
        get() {
            var sum = 0L
            for (line in items) {
                // A single unpriced line makes the whole total unknown rather than partial.
                val serverPrice = line.priceRubles ?: return null
                sum += (line.quantity.toLong() * serverPrice)
            }
            val afterDiscount = sum - (discountRubles ?: 0)
            // The discount is applied once to the whole sum and clamped at zero: 2 × 500 = 1000
            // with a 1500 discount gives 0.
            return if (afterDiscount < 0) 0 else afterDiscount.toLong()
        }
}
