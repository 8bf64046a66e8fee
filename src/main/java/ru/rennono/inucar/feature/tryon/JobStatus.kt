/*
 * Lists the states a job can be in, serialized as lowercase strings.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JobStatus {
    @SerialName("queued") Queued,
    @SerialName("running") Running,
    @SerialName("ready") Ready,
    @SerialName("failed") Failed;

    /**
     * Ready and Failed are the only terminal states; Queued and Running are not.
     */
    val terminal: Boolean get() = this == Ready || this == Failed
}
