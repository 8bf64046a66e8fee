package ru.rennono.inucar.papers

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.europrotocol.EuroConditionsForm
import ru.rennono.inucar.feature.europrotocol.EuroNotice

/** The eligibility questions: an injury sends to 112, the full set of answers allows the notice on paper. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EuroVerdictTest {
    private val screen = screenRule()
    @get:Rule val rules = screen.first
    private val compose = screen.second

    @Test
    fun answersGiveTheVerdict() {
        val activity = compose.activity
        compose.setContent {
            var notice by remember { mutableStateOf(EuroNotice()) }
            Column(Modifier.verticalScroll(rememberScrollState())) {
                EuroConditionsForm(notice, true, { notice = it }, {}, {})
            }
        }
        fun answer(question: Int, yes: Boolean) = compose.onNode(
            hasContentDescription(activity.getString(question) + " " + activity.getString(if (yes) R.string.europrotocol_yes else R.string.europrotocol_no)),
        ).performScrollTo().performClick()

        answer(R.string.europrotocol_b_injuries, true)
        compose.onNodeWithText(activity.getString(R.string.europrotocol_result_emergency)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.europrotocol_dial)).assertExists()

        answer(R.string.europrotocol_b_injuries, false)
        answer(R.string.europrotocol_b_two_vehicles, true)
        // "Exactly two vehicles" waits for its own confirmation.
        compose.onNodeWithText(activity.getString(R.string.europrotocol_yes)).performClick()
        answer(R.string.europrotocol_only_vehicles, true)
        answer(R.string.europrotocol_b_insured, true)
        answer(R.string.europrotocol_b_disagree, false)
        compose.onNodeWithText(activity.getString(R.string.europrotocol_result_ready)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.europrotocol_b_paper)).performScrollTo().assertIsEnabled()
    }
}
