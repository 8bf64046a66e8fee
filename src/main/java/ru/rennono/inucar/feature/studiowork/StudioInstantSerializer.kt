/*
 * Maps Instant to and from one string value in kotlinx.serialization. Writing drops any fraction
 * of a second, while reading keeps whatever precision the string has, so a decoded value equals
 * the original only after truncation.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.DateTimeException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes instants as ISO 8601 strings truncated to whole seconds. */
object StudioInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("StudioInstant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // An instant 0.75 seconds past a whole second is written as that whole second in
        // Instant.toString's UTC form.
        encoder.encodeString(value.truncatedTo(ChronoUnit.SECONDS).toString())
    }

    override fun deserialize(decoder: Decoder): Instant =
        try {
            // Parse errors are DateTimeParseException, a subclass of DateTimeException, so
            // malformed text is caught below.
            Instant.parse(decoder.decodeString())
        } catch (exception: DateTimeException) {
            // Rethrowing as SerializationException lets format callers handle it like other
            // decoding errors, with the original kept as the cause.
            throw SerializationException("Invalid ISO 8601 timestamp", exception)
        }
}
