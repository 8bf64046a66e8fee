package ru.rennono.inucar.garage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.garage.LiveResult
import ru.rennono.inucar.feature.garage.liveAnswer
import ru.rennono.inucar.feature.garage.liveResult
import ru.rennono.inucar.feature.garage.loadGarageLiveRound

/** The Garage Live round from its asset: five questions, write-once answers, the score and rank. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GarageLiveTest {
    @Test
    fun aRoundIsScoredByItsCorrectAnswers() = runBlocking {
        val round = loadGarageLiveRound(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(5, round.size)
        val answers = round.map { liveAnswer(it, "", it.correct) }
        assertEquals(LiveResult(5, 73), liveResult(round, answers))
        // The first answer stays; an id no option has is no answer.
        assertEquals(round[0].correct, liveAnswer(round[0], round[0].correct, round[0].options.last().id))
        assertEquals("", liveAnswer(round[0], "", "zz"))
        assertNull(liveResult(round, answers.dropLast(1) + "zz"))
    }
}
