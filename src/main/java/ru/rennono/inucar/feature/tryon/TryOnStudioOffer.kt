/*
 * Builds and checks a try-on studio quote offer, then renders its form. TryOnStudioOfferForm first
 * decides whether its frame scope is active for this owner, and only then takes a chat store and
 * reads missing before/after frames from disk on the IO dispatcher through loadTryOnQuoteFrames.
 * It turns the look into localized details and wraps them with the frames in a StudioQuoteContext.
 * StudioQuotePresentation's submit callback sends that context as a TryOnStudioQuote through the
 * gateway.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.studioIdPattern
import ru.rennono.inucar.feature.studiowork.chat.ChatDetail
import ru.rennono.inucar.feature.studiowork.chat.QuoteSubmission
import ru.rennono.inucar.feature.studiowork.chat.StudioQuoteContext
import ru.rennono.inucar.feature.studiowork.chat.StudioQuotePresentation
import ru.rennono.inucar.feature.studiowork.chat.chatTextValid
import ru.rennono.inucar.feature.studiowork.chat.quoteSubmission
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.wiring.DirectoryWiring

/**
 * Needs 1..5 distinct studio ids that match studioIdPattern and a vehicle from availableVehicles.
 * The comment may hold at most 500 code points, so a surrogate-pair emoji counts once. The phone
 * must be null or valid.
 */
fun validTryOnStudioOffer(studios: List<String>, vehicle: String, availableVehicles: List<String>, comment: String, phone: String?): Boolean =
    studios.size in 1..5 && studios.toSet().size == studios.size && studios.all(studioIdPattern::matches) &&
        vehicle.isNotBlank() && vehicle in availableVehicles && comment.codePointCount(0, comment.length) <= 500 &&
        (phone == null || validTryOnStudioPhone(phone))

// Accepts 7..15 ASCII digits with common separators; '+' is allowed only as the first character.
private fun validTryOnStudioPhone(phone: String): Boolean {
    // For example, "+7 (912) 345-67-89" has length 18, 11 digits and '+' only at the start, so it
    // passes.
    val digits = phone.count { it in '0'..'9' }
    return phone.length <= 40 && digits in 7..15 &&
        phone.all { it in "0123456789+ ()-." } && phone.drop(1).none('+'::equals)
}

/**
 * Each reader runs only when its frame in loaded is null, so frames already present cost no disk
 * read.
 */
fun resolveTryOnQuoteFrames(loaded: TryOnQuoteFrames, readBefore: () -> ByteArray?, readAfter: () -> ByteArray?): TryOnQuoteFrames = TryOnQuoteFrames(
    before = loaded.before ?: readBefore(),
    after = loaded.after ?: readAfter(),
)

fun loadTryOnQuoteFrames(
    owner: String,
    jobId: String,
    cache: TryOnResultCache,
    operations: TryOnOperationStore,
    loaded: TryOnQuoteFrames,
): TryOnQuoteFrames =
    resolveTryOnQuoteFrames(loaded, { cache.media(owner, jobId, ResultMedia.Before) ?: runCatching { operations.latestSource(owner, jobId) }.getOrNull() }) {
        cache.media(owner, jobId, ResultMedia.After) ?: cache.latestAfter(owner, jobId)
    }

@Composable
fun TryOnStudioOfferForm(
    owner: String,
    render: UUID,
    look: TryOnLook,
    catalog: TryOnCatalog?,
    gateway: TryOnStudioQuoteGateway,
    vehicles: List<String>,
    loaded: TryOnQuoteFrames,
    onBack: () -> Unit,
) {
    val scope = LocalFrameScope.current
    // Without a frame scope the form is always active. Inside one, it needs the scope's account to
    // be owner and the scope to be current.
    val active = scope == null || (scope.handle?.accountId == owner && scope.isCurrent())
    // The store is only taken while active and is taken again when the generation or activity
    // changes.
    val store = remember(owner, scope?.generation, active) { scope?.takeIf { active }?.let(DirectoryWiring::clientChatStore) }
    val app = LocalContext.current.applicationContext
    // Fills in missing before/after frames from the on-disk result cache.
    val frames = key(owner, render, scope?.generation, active) { produceState(TryOnQuoteFrames(null, null), loaded) {
        // Loads only when a frame is missing. If loadForTryOn fails, the state falls back to
        // loaded; until then it holds two nulls.
        if (active && (loaded.before == null || loaded.after == null)) value = withContext(Dispatchers.IO) {
            loadForTryOn {
                loadTryOnQuoteFrames(owner, render.toString(), TryOnResultCache(File(app.noBackupFilesDir, "tryon-results")), tryOnOperationStore(app), loaded)
            }.getOrNull() ?: loaded
        }
    } }
    val details = tryOnLookDetails(catalog, look).map { ChatDetail(stringResource(it.label), when (val value = it.value) {
        is LookDetailValue.Text -> value.text
        is LookDetailValue.Label -> stringResource(value.resource)
        is LookDetailValue.Diameter -> stringResource(R.string.tryon_detail_diameter, value.inches)
    }) }.toMutableList()
    // With a film, its title is put first unless a detail already has that title, and the
    // body-zone detail is always appended.
    look.filmId?.let { film -> stringResource(R.string.tryon_film).let { title -> if (details.none { it.title == title }) details.add(0, ChatDetail(title, film)) }; details.add(ChatDetail(stringResource(R.string.tryon_offer_zones), stringResource(R.string.tryon_vehicle_body))) }
    // Frames passed in loaded win over frames read from disk.
    val context = StudioQuoteContext(details, render.toString(), loaded.before ?: frames.value.before, loaded.after ?: frames.value.after)
    key(owner, render, scope?.generation) {
        // Enabled only when active and, inside a scope, a store exists. Vehicles must pass
        // chatTextValid with limit 160 and are deduplicated.
        StudioQuotePresentation(active && (scope == null || store != null), vehicles.filter { chatTextValid(it, 160, true) }.distinct(), context, store, { draft ->
            if (active && scope?.isCurrent() != false) gateway.submit(owner, TryOnStudioQuote(draft.operation, render, draft.studios, draft.vehicle, draft.details.map { it.title to it.value }, draft.comment, draft.phone, context.before, context.after)).map { delivery -> if (store == null) QuoteSubmission.Accepted(delivery) else quoteSubmission(delivery, draft.operation, store.snapshot.value) }
            else flowOf(QuoteSubmission.Failed.Save)
        }, { conversation ->
            onBack()
            // onBack runs before the conversation opens.
            gateway.openMessages(conversation)
        }, onBack)
    }
}
