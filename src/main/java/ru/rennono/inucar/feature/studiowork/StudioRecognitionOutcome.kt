package ru.rennono.inucar.feature.studiowork

/**
 * The outcome of a recognition attempt.
 */
enum class StudioRecognitionOutcome {
    /** Recognition is not available. */
    unavailable,
    /** Several matches were found. */
    multiple,
    /** The value was already filled in and is kept. */
    alreadyFilled,
    /** A unique match was filled in. */
    recognized,
    /** The result needs the user's confirmation. */
    confirm,
}
