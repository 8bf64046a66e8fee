/*
 * Holds the stitch style choice, written in serialized form as the lowercase names single and
 * tricolor.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Вид шва - однотонный или трёхцветный.
@Serializable
enum class ThreadMode {
    @SerialName("single")
    Single,

    @SerialName("tricolor")
    Tricolor
}
