/*
 * Function reference bound to an InUCarApi receiver that, given a string, calls its suspending
 * createTelegramChallenge and returns the resulting challenge.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.TelegramChallenge

@Suppress("FunctionName")
internal class CreateTelegramChallengeReference(receiver: Any?) : FunctionReferenceImpl(2, receiver, InUCarApi::class.java, "createTelegramChallenge", "createTelegramChallenge(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> TelegramChallenge {

    suspend override fun invoke(p1: String): TelegramChallenge {
        // The cast fails if the receiver passed in is not an InUCarApi.
        return (this.receiver as InUCarApi).createTelegramChallenge(p1)
    }
}
