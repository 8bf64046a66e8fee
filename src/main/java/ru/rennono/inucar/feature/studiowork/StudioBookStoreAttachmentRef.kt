/*
 * Function object bound to a receiver; invoke casts it to StudioBookStore and returns
 * attachment(p1), so any other receiver fails with ClassCastException.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class StudioBookStoreAttachmentRef(bookStore: Any) : FunctionReferenceImpl(1, bookStore, StudioBookStore::class.java,
    "attachment",
    "attachment(Ljava/lang/String;)Ljava/io/File;",
    0,
), Function1<String, File> {
    override fun invoke(p1: String): File {
        return (receiver as StudioBookStore).attachment(p1)
    }
}
