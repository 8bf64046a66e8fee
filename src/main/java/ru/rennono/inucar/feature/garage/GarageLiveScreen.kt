/*
 * Runs a five-question quiz round as a Compose screen: it loads a round off the main thread, takes
 * one locked answer per question, and ends on a scored result that can be shared or restarted.
 * Answers are kept as a five-slot list of option ids, where an empty string means the slot is
 * unanswered. liveAnswer decides whether a tap may fill a slot, and liveResult validates the
 * completed list and turns it into a score. The screen shows VehicleJournalInfoScreen instead when
 * journalLabAvailable() is false, and otherwise moves from an error card to a blank loading card,
 * the question view and the finished summary.
 */
package ru.rennono.inucar.feature.garage

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import ru.rennono.inucar.R
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.papers.journal.VehicleJournalInfoScreen
import ru.rennono.inucar.feature.papers.journal.journalLabAvailable
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Six label resources, indexed by result.score in the finished view, so indices 0 through 5 are
 * all covered.
 */
private val rankText = listOf(
    R.string.garage_live_rank_0,
    R.string.garage_live_rank_1,
    R.string.garage_live_rank_2,
    R.string.garage_live_rank_3,
    R.string.garage_live_rank_4,
    R.string.garage_live_rank_5
)

/**
 * Throws IllegalArgumentException from require when the parsed list breaks any shape rule, so a
 * caller gets either a fully checked round or an exception.
 */
fun decodeGarageLiveRound(json: String): List<LiveQuestion> {
    val round = apiJson.decodeFromString<List<LiveQuestion>>(json)
    // A round must hold exactly five questions, with five distinct question ids; for example, two
    // questions sharing one id leave four distinct ids and fail.
    require(round.size == 5 && round.map { it.id }.distinct().size == 5)
    // Within each question the option ids must be unique, and some option with a non-blank id must
    // equal the correct id, so every question has exactly one reachable right answer.
    require(
        round.all { item ->
            item.options.map { option -> option.id }.distinct().size == item.options.size &&
                item.options.any { option -> option.id == item.correct && option.id.isNotBlank() }
        }
    )
    return round
}

/**
 * The first valid choice locks the answer: a non-empty current value is always kept, and a
 * requested id that matches no option is ignored. With current "" and requested "b" present among
 * the options, the result is "b"; a later request "c" leaves "b".
 */
fun liveAnswer(question: LiveQuestion, current: String, requested: String): String =
    if (current.isEmpty() && question.options.any { option -> option.id == requested }) {
        requested
    } else {
        current
    }

/**
 * Returns null unless the round has five questions, one answer per question, and every answer
 * matching one of its question's option ids. An unanswered "" slot therefore yields null unless
 * some option id is itself empty.
 */
fun liveResult(round: List<LiveQuestion>, answers: List<String>): LiveResult? {
    if (round.size != 5 || answers.size != round.size) return null
    // Rejects a list where any answer names no option of its question, which also catches a round
    // that is still incomplete.
    if (round.indices.any { index -> round[index].options.none { option -> option.id == answers[index] } }) {
        return null
    }
    // Indexed by the number of correct answers, from 0 to 5, so the list needs exactly six
    // entries.
    val scores = listOf(964, 873, 711, 478, 214, 73)
    // Counts the questions whose answer equals their correct id, so three right answers select
    // scores[3], which is 478.
    val correct = round.indices.count { index -> round[index].correct == answers[index] }
    return LiveResult(correct, scores[correct])
}

/**
 * Composable entry point. The vehicle name only personalises the round heading, and onBack serves
 * both the header button and the system back gesture.
 */
@Composable
fun GarageLiveScreen(vehicleName: String?, onBack: () -> Unit) {
    if (!journalLabAvailable()) {
        VehicleJournalInfoScreen(onBack)
        return
    }

    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // The round, load failure flag and retry counter use plain remember, so they are not kept in
    // saved state and the round is loaded again after recreation.
    var round by remember { mutableStateOf<List<LiveQuestion>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // The position, answers and finished flag survive recreation through rememberSaveable. The
    // answers are stored as an ArrayList of strings so they can be saved.
    var index by rememberSaveable { mutableIntStateOf(0) }
    var answersValue by rememberSaveable { mutableStateOf(ArrayList(List(5) { "" })) }
    var finished by rememberSaveable { mutableStateOf(false) }
    // Set when Finish is pressed but liveResult rejects the answers, which shows an error instead
    // of the summary.
    var completionFailed by remember { mutableStateOf(false) }

    // Reruns every time attempt changes, which is how the Retry action reloads the round. failed
    // is cleared first so the error card gives way to the loading card.
    LaunchedEffect(attempt) {
        failed = false
        try {
            round = withContext(Dispatchers.IO) { loadGarageLiveRound(context) }
        } catch (cause: Exception) {
            // Cancellation is rethrown so a coroutine stopped by leaving the screen or by a new
            // attempt is not reported as a load failure.
            if (cause is CancellationException) throw cause
            failed = true
        }
    }

    BackHandler(onBack = onBack)
    GarageDesignPage {
        GarageDesignHeader(R.string.garage_live_title, onBack)
        val questions = round
        // The order of branches matters: a load failure wins over any earlier round, a missing
        // round shows an empty card while loading, and the summary wins over the question view.
        when {
            failed -> {
                InUCarCard(Modifier.fillMaxWidth()) {
                    InUCarState(
                        kind = InUCarStateKind.Error,
                        title = stringResource(R.string.garage_live_unavailable),
                        message = stringResource(R.string.garage_live_failed),
                        action = InUCarStateAction(stringResource(R.string.retry)) { attempt++ }
                    )
                }
            }

            questions == null -> InUCarCard(Modifier.fillMaxWidth()) { }

            finished -> InUCarCard(Modifier.fillMaxWidth()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    horizontalAlignment = Alignment.Start
                ) {
                    // finished is only set after liveResult returned non-null for these answers,
                    // and checkNotNull relies on that to throw instead of rendering a partial
                    // result.
                    val result = checkNotNull(liveResult(questions, answersValue))
                    val amount = stringResource(R.string.garage_live_amount, result.score, questions.size)
                    val announcement = stringResource(R.string.garage_live_score_spoken, result.score, questions.size)
                    Text(
                        text = stringResource(R.string.garage_live_finished),
                        style = InUCarType.title,
                        modifier = Modifier.semantics { heading() }
                    )
                    Text(
                        text = amount,
                        style = InUCarType.dataLarge,
                        modifier = Modifier.clearAndSetSemantics {
                            // clearAndSetSemantics replaces the visible amount text with the
                            // spoken form for screen readers.
                            contentDescription = announcement
                        }
                    )
                    // Labels the result by result.score, which must stay within 0..5 to index
                    // rankText.
                    val rankName = stringResource(rankText[result.score])
                    val rankAnnouncement = stringResource(
                        R.string.garage_live_rank_spoken,
                        result.rank,
                        1_000,
                        rankName
                    )
                    // Merges the rank caption, the value out of 1,000 and the rank name into one
                    // spoken announcement.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.clearAndSetSemantics {
                            contentDescription = rankAnnouncement
                        }
                    ) {
                        Text(
                            stringResource(R.string.garage_live_rank),
                            style = InUCarType.support,
                            color = InUCarPalette.secondaryText
                        )
                        Text(
                            stringResource(R.string.garage_live_amount, result.rank, 1_000),
                            style = InUCarType.dataMedium,
                            color = InUCarPalette.gold
                        )
                        Text(rankName, color = InUCarPalette.success)
                    }
                    Text(stringResource(R.string.garage_live_disclosure))
                    val shareText = stringResource(R.string.garage_live_share_text, amount)
                    InUCarButton(stringResource(R.string.garage_live_share), {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        // Shares the already formatted amount as plain text through the system
                        // chooser, with no chooser title.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                        context.startActivity(Intent.createChooser(intent, null))
                    })
                    // Restart clears the answers, position and error flags but keeps the loaded
                    // round, so the same five questions are asked again.
                    InUCarButton(
                        stringResource(R.string.garage_live_restart),
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                            index = 0
                            answersValue = ArrayList(List(5) { "" })
                            finished = false
                            completionFailed = false
                        },
                        style = InUCarButtonStyle.Secondary
                    )
                }
            }

            else -> {
                // index comes from saved state and is only advanced while it is below lastIndex,
                // so it stays inside the five-question round.
                val question = questions[index]
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        horizontalAlignment = Alignment.Start
                    ) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) { }
                        // A blank or null vehicle name falls back to the generic round heading.
                        Text(
                            text = if (!vehicleName.isNullOrBlank()) {
                                stringResource(R.string.garage_live_personal_round, vehicleName)
                            } else {
                                stringResource(R.string.garage_live_default_round)
                            },
                            style = InUCarType.display,
                            modifier = Modifier.semantics { heading() }
                        )
                        Text(
                            stringResource(R.string.garage_live_intro),
                            color = InUCarPalette.secondaryText
                        )
                        Text(
                            stringResource(R.string.garage_live_source),
                            style = InUCarType.support,
                            color = InUCarPalette.secondaryText
                        )
                    }
                }
                // Answered means a non-empty slot, so the bar reaches 2 / 5 = 0.4 after two
                // answers, whatever the current index is.
                val answered = answersValue.count { answer -> answer.isNotEmpty() }
                val progressDescription = stringResource(R.string.garage_live_progress_label)
                val progressState = stringResource(
                    R.string.garage_live_progress_value,
                    answered,
                    questions.size
                )
                LinearProgressIndicator(
                    progress = { answered / questions.size.toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            contentDescription = progressDescription
                            stateDescription = progressState
                        },
                    color = InUCarPalette.gold,
                    trackColor = InUCarPalette.raised
                )
                Text(
                    stringResource(R.string.garage_live_card, index + 1, questions.size),
                    style = InUCarType.dataSmall
                )
                // Live count of right answers so far; an empty slot counts only if it equals a
                // question's correct id.
                Text(
                    stringResource(
                        R.string.garage_live_correct,
                        questions.indices.count { item -> questions[item].correct == answersValue[item] }
                    ),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.dataSmall
                )
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(question.category, style = InUCarType.label)
                        Text(question.title, style = InUCarType.title)
                        Text(question.prompt)
                        // The selected value drives this whole card: while it is empty every
                        // option is enabled and neutral, and once set, all options lock and reveal
                        // correctness.
                        val selected = answersValue[index]
                        question.options.forEach { option ->
                            val selectedLabel = if (selected.isEmpty()) {
                                null
                            } else {
                                when {
                                    option.id == selected && option.id == question.correct ->
                                        stringResource(R.string.garage_live_selected_correct)

                                    option.id == selected -> stringResource(R.string.garage_live_selected_incorrect)
                                    option.id == question.correct -> stringResource(R.string.garage_live_correct_answer)
                                    else -> null
                                }
                            }
                            // The click goes through liveAnswer, so a repeat tap or a tap after
                            // locking changes nothing and gives no haptic feedback.
                            OutlinedButton(
                                onClick = {
                                    val current = answersValue[index]
                                    val updated = liveAnswer(question, current, option.id)
                                    if (updated != current) {
                                        // A new ArrayList is assigned instead of mutating the old
                                        // one, so the state holder sees a new value and triggers
                                        // recomposition.
                                        answersValue = ArrayList(answersValue).also { values ->
                                            values[index] = updated
                                        }
                                        haptics.performHapticFeedback(
                                            if (updated == question.correct) {
                                                HapticFeedbackType.Confirm
                                            } else {
                                                HapticFeedbackType.Reject
                                            }
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics {
                                        // selected is only exposed after an answer exists, so
                                        // before answering no option is announced as unselected.
                                        if (selected.isNotEmpty()) {
                                            this.selected = option.id == selected
                                        }
                                        selectedLabel?.let { stateDescription = it }
                                    },
                                enabled = selected.isEmpty(),
                                shape = RoundedCornerShape(InUCarRadius.control)
                            ) {
                                Text(
                                    option.title,
                                    color = when {
                                        selected.isEmpty() -> InUCarPalette.primaryText
                                        question.correct == option.id -> InUCarPalette.gold
                                        else -> InUCarPalette.secondaryText
                                    },
                                    style = InUCarType.support
                                )
                            }
                        }
                        // After answering, the explanation appears. Its polite live region
                        // announces the outcome and explanation together without cutting off
                        // current speech.
                        if (selected.isNotEmpty()) {
                            val outcome = stringResource(
                                if (selected == question.correct) {
                                    R.string.garage_live_selected_correct
                                } else {
                                    R.string.garage_live_selected_incorrect
                                }
                            )
                            Text(
                                question.explanation,
                                modifier = Modifier.clearAndSetSemantics {
                                    contentDescription = "$outcome. ${question.explanation}"
                                    liveRegion = LiveRegionMode.Polite
                                }
                            )
                        }
                        // Shown when the finish check failed, while the user remains on the last
                        // question.
                        if (completionFailed) {
                            InUCarState(
                                kind = InUCarStateKind.Error,
                                title = stringResource(R.string.garage_live_completion_failed)
                            )
                        }
                        // With five questions, index 4 is last, so the button reads Finish there
                        // and Next before it.
                        val last = index == questions.lastIndex
                        if (selected.isNotEmpty()) {
                            InUCarButton(
                                stringResource(if (last) R.string.garage_live_finish else R.string.garage_live_next),
                                {
                                    // Finishing runs liveResult again, so the summary is reached
                                    // only when the answer list validates; otherwise
                                    // completionFailed shows the error above.
                                    if (!last) {
                                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                                        index += 1
                                    } else if (liveResult(questions, answersValue) != null) {
                                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                                        finished = true
                                    } else {
                                        completionFailed = true
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
