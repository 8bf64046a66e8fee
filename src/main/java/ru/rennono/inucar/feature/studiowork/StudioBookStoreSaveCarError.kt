/*
 * Function object that wraps any Throwable as the cause of a new StudioCarPhotoWriteException; the
 * descriptor strings name that one-argument constructor.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private object StudioBookStoreSaveCarError : FunctionReferenceImpl(
    1, StudioCarPhotoWriteException::class.java, "<init>",
    "<init>(Ljava/lang/Throwable;)V", 0
),
    Function1<Throwable, StudioCarPhotoWriteException> {
    override fun invoke(cause: Throwable): StudioCarPhotoWriteException =
        StudioCarPhotoWriteException(cause)
}
