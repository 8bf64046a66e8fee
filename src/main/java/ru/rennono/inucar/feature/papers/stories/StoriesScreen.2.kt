/*
 * Shows a vehicle's personal story path and switches between its sub-screens. The main list holds
 * suggestions, highlights, costs, a supplies follow-up, storage and trash, and the other screens
 * are the editor, reader, share preview, archive, page preview and a missing-price list. Stories
 * arrive as a StoriesLoad from a cold flow over repository.stories, and vehicles and suggestion
 * sources come from other repository flows. The current StoryRoute, kept in a state holder,
 * decides what is drawn. Writes launched here go through the local run helper, which shares one
 * busy flag and one error slot with the whole screen.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.PaperAlert
import ru.rennono.inucar.feature.papers.documents.PaperSection
import ru.rennono.inucar.feature.papers.export.StoriesArchiveScreen
import ru.rennono.inucar.feature.papers.export.StorySharePreview
import ru.rennono.inucar.feature.papers.export.VehiclePagePreview
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Draws one screen whose content is chosen by the load state and the route. vehicleId picks the
 * vehicle from repository.vehicles with a case-insensitive match and also filters look
 * suggestions. onBack is called only when back is pressed on the Path route.
 */
@Composable
internal fun StoryPath(
    repository: StoriesRepository,
    vehicleId: String?,
    onBack: () -> Unit
) {
    // The route is kept as an explicit MutableState object, not only through the delegate below,
    // because the draft and trash helpers receive routeState itself. After their suspending work
    // they therefore see the live route, not a copy taken at launch.
    val routeState = remember { mutableStateOf<StoryRoute>(StoryRoute.Path) }
    var route by routeState
    // «Попробовать снова»: смена ключа наблюдения переподписывает чтение.
    var readRevision by remember { mutableIntStateOf(0) }
    // Holds the string resource id of the failed action's message. Null means no alert is shown,
    // and a second failure before dismissal simply replaces the id.
    var saveError by remember { mutableStateOf<Int?>(null) }
    // True while the clear-trash confirmation dialog is shown.
    var trashConfirm by remember { mutableStateOf(false) }
    // Единый busy-флаг личного пути: пока действие пишет в хранилище,
    // остальные действия недоступны.
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when StoryPath leaves composition, and run
    // relies on that scope.
    val scope = rememberCoroutineScope()

    // Запускает действие в фоне под busy-флагом; сбой показывается алертом.
    fun run(errorRes: Int, action: suspend () -> Unit) {
        // busy is set before launching, so every button that reads !busy is disabled on the next
        // recomposition, even if the coroutine has not started yet.
        busy = true
        // run is a plain local function that is redefined on each composition. Remembered lambdas
        // that call an older copy still write the same busy and saveError states.
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen in the middle of a write is not
                // reported as a save error, while finally still clears busy.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes the caller's errorRes, which PaperAlert shows later;
                // the exception itself is dropped.
                saveError = errorRes
            } finally {
                busy = false
            }
        }
    }

    // Keyed on readRevision: the retry button bumps it, remember builds a new flow, and
    // collectAsStateWithLifecycle subscribes to it afresh. The flow body hands its own collector
    // to StoryLoadCollector, and any upstream failure becomes StoriesLoad.Unreadable. Loading is
    // shown until the first emission.
    val load by remember(repository, readRevision) {
        flow { repository.stories.collect(StoryLoadCollector(this)) }
            .catch { emit(StoriesLoad.Unreadable) }
    }.collectAsStateWithLifecycle(StoriesLoad.Loading)
    // A failing vehicles flow falls back to an empty list, so the screen then behaves as if no
    // vehicle matched.
    val vehicles by remember(repository) { repository.vehicles.catch { emit(emptyList()) } }
        .collectAsStateWithLifecycle(emptyList())
    // The id match ignores case, so an id "AB12" matches vehicleId "ab12"; when nothing matches,
    // vehicle is null.
    val vehicle = vehicles.firstOrNull { it.id.equals(vehicleId, ignoreCase = true) }
    // A blank nickname falls back to makeAndModel. With no vehicle the result is the empty string,
    // which hides the path-name line below.
    val vehicleNickname = vehicle?.info?.nickname?.takeIf { it.isNotBlank() }
        ?: vehicle?.info?.makeAndModel.orEmpty()
    // Последующие заботы привязаны к машине и сбрасываются при её смене.
    val vehicleSupplies = key(vehicle?.id) { suppliesFollowUp(vehicle?.info) }
    // The initial value is a pair of empty lists, so no suggestions are shown until the first
    // emission.
    val suggestionSources by repository.suggestionSources
        .collectAsStateWithLifecycle(Pair(emptyList<LookStorySource>(), emptyList<ServiceStorySource>()))
    // Remembered per onBack, yet it still reads and writes the current route because route is
    // backed by routeState. On Path it leaves through onBack; on any other route it returns to
    // Path.
    val pathBack: () -> Unit = remember(onBack) {
        {
            if (route == StoryRoute.Path) {
                onBack()
            } else {
                route = StoryRoute.Path
            }
        }
    }
    // System back is intercepted only away from Path and outside the editor. On Path it falls
    // through to the enclosing handler, and the Write route hands pathBack to StoryEditor instead.
    BackHandler(route != StoryRoute.Path && route !is StoryRoute.Write, pathBack)
    // The editor gets no top button. Elsewhere the button reads back on Path and close on
    // sub-screens, and both call pathBack.
    if (route !is StoryRoute.Write) {
        InUCarButton(
            stringResource(
                if (route == StoryRoute.Path) R.string.papers_back else R.string.papers_close
            ),
            pathBack,
            style = InUCarButtonStyle.Text
        )
    }
    // load is captured as loaded so the Read branch can use its smart-cast live and trash lists.
    when (val loaded = load) {
        StoriesLoad.Loading -> InUCarState(
            InUCarStateKind.Loading,
            stringResource(R.string.papers_loading)
        )
        // Retry only increments readRevision. Its onClick lambda is remembered without keys
        // because it writes through the state delegate.
        StoriesLoad.Unreadable -> InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.papers_story_draft_error),
            action = InUCarStateAction(
                label = stringResource(R.string.papers_retry),
                onClick = remember { { readRevision += 1 } }
            )
        )
        is StoriesLoad.Read -> key(route) {
            // Sub-screen content sits inside key(route), so a different route value drops
            // remembered state such as scroll position instead of reusing it.
            when (val current = route) {
                StoryRoute.Path -> {
                    // Look sources are filtered to those available for vehicleId before
                    // suggestions are built; service sources pass through unfiltered.
                    val suggestions = storySuggestions(
                        suggestionSources.first.filter {
                            it.isAvailableFor(vehicleId)
                        },
                        suggestionSources.second,
                        vehicleNickname
                    )
                    Column(
                        Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            stringResource(R.string.papers_story_title), style = InUCarType.title
                        )
                        if (vehicleNickname.isNotBlank()) {
                            Text(
                                stringResource(R.string.papers_story_path_name, vehicleNickname)
                            )
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                            // The new-story and about-the-car drafts both run under the busy flag
                            // and report failures with the draft error message. The second one is
                            // drawn in the text style.
                            InUCarButton(
                                stringResource(R.string.papers_story_new),
                                remember(scope, repository) {
                                    {
                                        run(R.string.papers_story_draft_error) {
                                            loadPathDraft(repository, routeState)
                                        }
                                    }
                                },
                                enabled = !busy
                            )
                            InUCarButton(
                                stringResource(R.string.papers_story_about_action),
                                onClick = remember(scope, repository) {
                                    {
                                        run(R.string.papers_story_draft_error) {
                                            loadAboutDraft(repository, routeState)
                                        }
                                    }
                                },
                                enabled = !busy,
                                style = InUCarButtonStyle.Text
                            )
                        }
                        // Each suggestion card is keyed by its source, so its remembered save,
                        // edit and dismiss lambdas stay with that suggestion when the list changes
                        // order.
                        if (suggestions.isNotEmpty()) {
                            PaperSection(R.string.papers_suggestions)
                            suggestions.forEach { suggestion ->
                                key(suggestion.source) {
                                    StorySuggestionCard(
                                        suggestion,
                                        repository,
                                        busy,
                                        remember(scope, repository, suggestion) {
                                            {
                                                run(R.string.papers_suggestion_error) {
                                                    saveSuggestion(repository, suggestion)
                                                }
                                            }
                                        },
                                        remember(suggestion) {
                                            { route = StoryRoute.EditSuggestion(suggestion) }
                                        },
                                        remember(scope, repository, suggestion) {
                                            {
                                                run(R.string.papers_suggestion_error) {
                                                    dismissSuggestion(repository, suggestion)
                                                }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                        // With no live stories, the empty card's wording depends on suggestions.
                        // If any suggestion exists, it prompts the user to accept the first one
                        // instead of showing the generic empty help.
                        if (loaded.live.isEmpty()) {
                            InUCarCard(Modifier.fillMaxWidth()) {
                                InUCarState(
                                    kind = InUCarStateKind.Empty,
                                    title = stringResource(
                                        if (suggestions.isEmpty()) R.string.papers_story_empty
                                        else R.string.papers_suggestion_first
                                    ),
                                    message = stringResource(
                                        if (suggestions.isEmpty()) R.string.papers_story_empty_help
                                        else R.string.papers_suggestion_first_help
                                    )
                                )
                            }
                        }
                        if (loaded.live.isNotEmpty()) {
                            // Популярные истории.
                            PaperSection(R.string.papers_story_highlights)
                            // Highlights are drawn first and the full live list follows further
                            // down, so a highlighted story appears twice on this screen.
                            storyHighlights(loaded.live).forEach { highlight ->
                                StorySummary(
                                    highlight,
                                    repository,
                                    remember(highlight) {
                                        { route = StoryRoute.Read(highlight.id) }
                                    }
                                )
                            }
                            // Сумма историй — отдельной карточкой.
                            val costs = storyCosts(loaded.live)
                            // storyCosts may return null, in which case the whole costs card is
                            // left out.
                            if (costs != null) {
                                InUCarCard(Modifier.fillMaxWidth()) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        PaperSection(R.string.papers_story_costs)
                                        Text(storyRubles(costs.total), style = InUCarType.dataLarge)
                                        // Each byKind entry becomes one line that combines the
                                        // kind's label with its amount formatted by storyRubles.
                                        costs.byKind.forEach { (kind, amount) ->
                                            Text(
                                                stringResource(
                                                    R.string.papers_story_auto_title,
                                                    stringResource(kind.label),
                                                    storyRubles(amount)
                                                )
                                            )
                                        }
                                        // The button label carries the size of costs.unpriced, and
                                        // tapping it opens the MissingPrices route.
                                        InUCarButton(
                                            text = stringResource(
                                                R.string.papers_story_without_price_count,
                                                costs.unpriced.size
                                            ),
                                            onClick = remember {
                                                { route = StoryRoute.MissingPrices }
                                            },
                                            style = InUCarButtonStyle.Text
                                        )
                                    }
                                }
                            }
                            PaperSection(R.string.papers_story_path)
                            loaded.live.forEach { story ->
                                StorySummary(
                                    story,
                                    repository,
                                    remember(story) {
                                        { route = StoryRoute.Read(story.id) }
                                    }
                                )
                            }
                        }
                        // The supplies follow-up appears only with a matched vehicle and a
                        // non-null suppliesFollowUp result, and only while not busy is it enabled.
                        // Its seed draft is loaded through run like the other draft actions.
                        if (vehicle != null && vehicleSupplies != null) {
                            SuppliesFollowUpCard(
                                vehicle.info,
                                vehicleNickname,
                                vehicleSupplies,
                                !busy,
                                remember(scope, repository) {
                                    { seed: StoryDraft ->
                                        run(R.string.papers_story_draft_error) {
                                            loadSuppliesDraft(repository, seed, routeState)
                                        }
                                    }
                                }
                            )
                        }
                        // Хранилище историй машины: архив и предпросмотр публикации.
                        StoriesStorageCard(
                            loaded,
                            repository,
                            remember { { route = StoryRoute.Archive } },
                            remember { { route = StoryRoute.PageDraft } }
                        )
                        // Корзина: недавно удалённые.
                        if (loaded.trash.isNotEmpty()) {
                            PaperSection(R.string.papers_story_trash)
                            // Each retained trash entry is decoded with decodeStory, and entries
                            // that yield null are skipped without any message.
                            loaded.trash.forEach { retained ->
                                decodeStory(retained.record)?.let { story ->
                                    InUCarCard(Modifier.fillMaxWidth()) {
                                        StorySummary(story, repository) {
                                            // This StorySummary gets no enabled flag, so the click
                                            // checks busy itself. A tap restores the story, and a
                                            // failure reuses the trash error message.
                                            if (!busy) {
                                                run(R.string.papers_story_trash_delete_error) {
                                                    restoreRemovedStory(repository, retained)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // This button only opens the confirmation; the actual clearTrash call
                            // happens in the dialog's confirm action.
                            InUCarButton(
                                stringResource(R.string.papers_story_trash_clear),
                                onClick = remember { { trashConfirm = true } },
                                enabled = !busy,
                                style = InUCarButtonStyle.Text
                            )
                        }
                    }
                }
                is StoryRoute.Write -> StoryEditor(current.draft, current.slot, repository, pathBack)
                is StoryRoute.EditSuggestion -> {
                    val openedSuggestion = current.suggestion
                    // route is set back to Path inside the action, after saveSuggestion returns. A
                    // failed save therefore keeps the edit screen open and shows the alert.
                    val onEditSuggestion = remember(scope, repository, current) {
                        { title: String, note: String ->
                            run(R.string.papers_suggestion_error) {
                                repository.saveSuggestion(current.suggestion, title, note)
                                route = StoryRoute.Path
                            }
                        }
                    }
                    EditStorySuggestion(
                        openedSuggestion,
                        repository,
                        busy,
                        onEditSuggestion
                    )
                }
                // Archive receives both the live and trash lists, while the page preview gets only
                // live stories. Both get the vehicle info, which is null when no vehicle matched.
                StoryRoute.Archive -> StoriesArchiveScreen(
                    vehicleId,
                    loaded.live,
                    loaded.trash,
                    repository,
                    vehicle?.info
                )
                StoryRoute.PageDraft -> VehiclePagePreview(
                    loaded.live,
                    vehicle?.info
                )
                is StoryRoute.Read -> loaded.live.firstOrNull { story ->
                    story.id.equals(current.id, ignoreCase = true)
                }?.let { story ->
                    StoryReader(
                        story,
                        repository,
                        busy,
                        remember(story) {
                            { route = StoryRoute.Share(story.id) }
                        },
                        remember(scope, repository, story) {
                            {
                                // Read and Share look the story up by id, ignoring case, in the
                                // current live list, and show the unavailable-file state when
                                // nothing matches. The trash action passes routeState along, as
                                // the draft helpers do.
                                run(R.string.papers_story_trash_delete_error) {
                                    moveStoryToTrash(repository, story, routeState)
                                }
                            }
                        }
                    )
                } ?: InUCarState(
                    InUCarStateKind.Error, stringResource(R.string.papers_file_unavailable)
                )
                // Превью шаринг-картинки.
                is StoryRoute.Share -> loaded.live.firstOrNull { story ->
                    story.id.equals(current.id, ignoreCase = true)
                }?.let { story ->
                    StorySharePreview(story, vehicle?.info, repository)
                } ?: InUCarState(
                    InUCarStateKind.Error, stringResource(R.string.papers_file_unavailable)
                )
                // Истории без цены.
                StoryRoute.MissingPrices -> Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    horizontalAlignment = Alignment.Start
                ) {
                    PaperSection(R.string.papers_story_without_price)
                    Text(stringResource(R.string.papers_story_without_price_help))
                    // Lists live stories whose price is null, and each entry opens the reader for
                    // that story.
                    loaded.live.filter { story -> story.price == null }.forEach { story ->
                        StorySummary(
                            story,
                            repository,
                            remember(story) { { route = StoryRoute.Read(story.id) } }
                        )
                    }
                }
            }
        }
    }
    // The alert shows the generic save-error title with the failing action's message, and
    // dismissing it clears saveError.
    saveError?.let { message ->
        PaperAlert(
            R.string.papers_story_save_error,
            message,
            remember { { saveError = null } }
        )
    }
    if (trashConfirm) {
        StoryConfirmation(
            R.string.papers_story_trash_clear_title,
            R.string.papers_story_trash_clear_body,
            R.string.papers_story_trash_clear,
            remember { { trashConfirm = false } },
            remember(scope, repository) {
                {
                    // The dialog is closed before the clear starts, so it is not left open while
                    // clearTrash runs. Failures surface through the same alert as the other
                    // actions.
                    trashConfirm = false
                    run(R.string.papers_story_trash_clear_error) {
                        repository.clearTrash()
                    }
                }
            }
        )
    }
}
