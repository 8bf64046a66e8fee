/*
 * Converts YearMonth values to and from one string, so months are stored as text. Serialize writes
 * YearMonth.toString output and deserialize parses it back, so both sides use the same ISO
 * year-month format.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.DateTimeException
import java.time.YearMonth
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object StudioMonthSerializer : KSerializer<YearMonth> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("StudioMonth", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: YearMonth) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): YearMonth {
        return try {
            YearMonth.parse(decoder.decodeString())
        } catch (exception: DateTimeException) {
            // Parse failures become SerializationException, so callers decoding with
            // kotlinx.serialization see that library's error type instead of a java.time
            // exception.
            throw SerializationException("Invalid calendar month", exception)
        }
    }
}
