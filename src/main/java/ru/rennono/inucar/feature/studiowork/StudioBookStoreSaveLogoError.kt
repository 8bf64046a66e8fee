/*
 * Function object that wraps any Throwable as the cause of a new StudioLogoFileException, the
 * one-argument constructor its descriptor names.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private object StudioBookStoreSaveLogoError : FunctionReferenceImpl(
    1,
    StudioLogoFileException::class.java, "<init>", "<init>(Ljava/lang/Throwable;)V", 0
),
    Function1<Throwable, StudioLogoFileException> {
    override fun invoke(cause: Throwable): StudioLogoFileException =
        StudioLogoFileException(cause)
}
