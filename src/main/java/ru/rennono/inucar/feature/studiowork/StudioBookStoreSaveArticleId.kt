/*
 * Property reference to StudioArticle.id, whose get casts the receiver to StudioArticle and
 * returns its id.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.jvm.internal.PropertyReference1Impl

private object StudioBookStoreSaveArticleId :
    PropertyReference1Impl(StudioArticle::class.java, "id", "getId()Ljava/lang/String;", 0) {
        override fun get(receiver: Any?): Any {
            return (receiver as StudioArticle).id
        }
    }
