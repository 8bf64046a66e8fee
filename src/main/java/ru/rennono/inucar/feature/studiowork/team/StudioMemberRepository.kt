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
        // Anything other than true from boolean_ on "applied" raises IOException,
        // so callers can tell rejection from success.
        if (r.boolean_("applied") != true) throw IOException()
    }
}
