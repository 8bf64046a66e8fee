package ru.rennono.inucar.feature.studiowork.team


import java.io.IOException
import java.time.LocalDate

import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.boolean_

/** Получение книги участника и действия с его заказами. */
class StudioMemberRepository(private val http: StudioHttp) {

    suspend fun book(): StudioMemberBook =
        decodeMemberBook(http.json("studio/member/book"))

    suspend fun advance(order: MemberOrder, day: LocalDate) {
        val r = http.json("studio/member/actions", "POST", memberAdvanceBody(order, day))
        // Only a null from boolean_ on "applied" raises IOException; a false value passes
        // silently, so callers cannot tell rejection from success.
        if (r.boolean_("applied") == null) throw IOException()
    }
}
