/*
 * Returns the full matched text of a regex match result.
 */
package ru.rennono.inucar.feature.studiowork

private object StudioClientInitialsValue {
    operator fun invoke(result: kotlin.text.MatchResult): String = result.value
}
