/*
 * Stores a LocalDate as one ISO yyyy-MM-dd string via toString and parses it back with
 * LocalDate.parse.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.DateTimeException
import java.time.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object StudioDaySerializer : KSerializer<LocalDate> {
    /**
     * A primitive string descriptor makes formats write the day as a single string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("StudioDay", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): LocalDate =
        try {
            // Parse failures (DateTimeParseException is a DateTimeException) are rethrown as
            // SerializationException, so callers see one decoding error type, with the cause kept.
            LocalDate.parse(decoder.decodeString())
        } catch (exception: DateTimeException) {
            throw SerializationException("Invalid calendar day", exception)
        }
}
