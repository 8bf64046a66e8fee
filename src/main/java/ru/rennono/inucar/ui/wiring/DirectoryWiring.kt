/*
 * Wires the Studios tab, the studio chat screens, root-level studio effects and the try-on quote
 * gateway to one registry of chat stores held in a locked map. chatStore creates or reuses a store
 * per generation, side and membership id. Every callback the store receives re-runs
 * chatStorePermitted, so a store stops acting once its generation is no longer current.
 * RootEffects creates the client, owner and member stores while the root is composed, and
 * onScopeExit releases all of that generation's entries when it leaves. Messages and quoteGateway
 * look up the same keys, so for a given generation they share the root's store instances.
 */
package ru.rennono.inucar.ui.wiring

import android.app.Application
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.feature.studios.StudioDirectoryBlocklist
import ru.rennono.inucar.feature.studios.StudioDirectoryDemoIfEnabled
import ru.rennono.inucar.feature.studios.StudioTrialCoordinator
import ru.rennono.inucar.feature.studios.StudioTrialSessionBinding
import ru.rennono.inucar.feature.studios.StudiosTab
import ru.rennono.inucar.feature.studios.StudiosViewModel
import ru.rennono.inucar.feature.studios.withStudioReportSession
import ru.rennono.inucar.feature.studiowork.chat.StudioChatApi
import ru.rennono.inucar.feature.studiowork.chat.StudioChatInbox
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore
import ru.rennono.inucar.feature.studiowork.chat.StudioChatWorkScope
import ru.rennono.inucar.feature.studiowork.chat.StudioQuoteGateway
import ru.rennono.inucar.feature.studiowork.chat.allowsOwnerChat
import ru.rennono.inucar.feature.studiowork.chat.studioChatSessionHttp
import ru.rennono.inucar.feature.studiowork.chat.studioChatSessions
import ru.rennono.inucar.feature.studiowork.team.studioUuid
import ru.rennono.inucar.feature.tryon.TryOnResultCache
import ru.rennono.inucar.feature.tryon.TryOnStudioQuoteGateway
import ru.rennono.inucar.feature.tryon.tryOnOperationStore
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.StudioMemberMode
import ru.rennono.inucar.ui.shell.memberChatMembership

/**
 * Studio directory, quote and chat wiring. Chat stores live in a process-wide
 * registry, but every entry is keyed by the wire generation that created it and
 * is released when that generation's scope exits.
 */
internal object DirectoryWiring : DirectoryWire {

  /**
   * When the demo directory renders instead, this returns before any view model or tab
   * registration exists. Otherwise the route controller is registered for the current generation.
   */
  @Composable override fun Studios(scope: WiringScope, membership: StudioMembership?, modifier: Modifier) {
    if (StudioDirectoryDemoIfEnabled(modifier)) return
    val vm: StudiosViewModel = viewModel()
    // Keying on generation and view model makes a new generation unregister the old controller
    // before the new one is registered.
    DisposableEffect(scope.generation, vm) {
      val unregister = scope.registerTab(AppTab.Studios, StudiosRouteController(vm))
      onDispose { unregister() }
    }
    val handle = scope.handle
    // The key restarts produceState whenever the generation, the membership or the presence of an
    // account studio changes. member then reads null again until confirmedMemberResult returns.
    val member = key(scope.generation, membership, scope.account?.studio != null) {
      val result by produceState<Boolean?>(null) {
        value = scope.confirmedMemberResult(membership, handle)
      }
      result
    }
    // Remembered per handle so the report lambda keeps its identity across recompositions. It is
    // passed on only when a handle exists, so checkNotNull in studioReport is not reached from
    // here with a null handle.
    val report: suspend (suspend (String) -> Unit) -> Unit = remember(handle) { { send -> studioReport(handle, send) } }
    StudiosTab(
      modifier,
      scope.accessToken,
      scope.model::openStudioOnboarding,
      scope.account?.email,
      handle?.accountId,
      scope.account?.studio == null,
      if (handle != null) report else null,
      false,
      onOpenChat = handle?.let { { scope.model.openChat(scope, studio = false, dialogId = null) } },
      // A session-carried membership always counts as a member studio.
      memberStudio = if (membership != null) true else member,
      signedIn = true,
    )
  }

  /**
   * Root-level studio effects: binds the trial session, releases this scope when
   * it leaves the composition and keeps the client, owner and member chat stores
   * in sync with the lifecycle.
   */
  @Composable override fun RootEffects(scope: WiringScope) {
    StudioTrialSessionBinding(scope.generation, scope::isCurrent)
    // Runs when the generation key changes or the root leaves the composition. That releases the
    // old generation's stores before the new ones are used.
    DisposableEffect(scope.generation) {
      onDispose { onScopeExit(scope) }
    }
    val state by scope.screenState.collectAsStateWithLifecycle()
    val studio = state as? Screen.Account
    val membershipId = memberChatId(scope)
    val clientStore = remember(scope.generation) { clientChatStore(scope) }
    // Recomputing when the account's studio changes lets an owner store be created once the
    // permission check passes. An entry already made for this generation is returned as is.
    val owner = remember(scope.generation, studio?.studio) { chatStore(scope, StudioChatSide.Studio) }
    // Keyed on membershipId, so a new membership maps to a new registry entry. The old
    // membership's store stays registered until its generation is released.
    val member = remember(scope.generation, membershipId) {
      chatStore(scope, StudioChatSide.Member, membershipId)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle, clientStore) { flushStudioChat(clientStore, lifecycle, scope) }
    LaunchedEffect(lifecycle, owner) { syncStudioChat(owner, lifecycle, scope) }
    LaunchedEffect(lifecycle, member) { flushMemberChat(member, lifecycle, membershipId, scope) }
  }

  override fun onScopeExit(scope: WiringScope) {
    // Stores of a finished generation are closed and dropped from the registry.
    releaseChatStores(scope.generation)
    // The trial coordinator is told only when the exiting scope had a session handle.
    scope.handle?.accountId?.let { StudioTrialCoordinator.get(scope.model.getApplication<Application>()).onScopeExit(it) }
  }

  /**
   * Works under the same lock as chatStore, so no store for this generation can be inserted
   * mid-sweep. The explicit iterator allows removal while iterating. Example: with entries (g1,
   * Client), (g1, Member, "m") and (g2, Client), releasing g1 closes two stores and leaves only
   * g2's.
   */
  internal fun releaseChatStores(generation: String) {
    synchronized(stores) {
      val iterator = stores.entries.iterator()
      while (iterator.hasNext()) {
        val (key, store) = iterator.next()
        if (key.generation == generation) {
          store.closeScope()
          iterator.remove()
        }
      }
    }
  }

  override suspend fun purge(context: Context, accountId: String) {
    StudioTrialCoordinator.get(context).accountDeleted(accountId)
  }

  /**
   * Shows the inbox for the requested side, or a close button with an unavailable notice when
   * there is no store or the dialog id cannot be used.
   */
  @Composable override fun Messages(
    scope: WiringScope,
    side: StudioChatSide,
    dialogId: String?,
    onBack: () -> Unit,
  ) {
    val state by scope.screenState.collectAsStateWithLifecycle()
    val membership = memberChatId(scope)
    val generation = scope.generation
    val account = state as? Screen.Account
    val studio = account?.studio
    val store = remember(generation, side, studio, membership) {
      // Only the Member side keys its store by membership. Client and Studio always use a null
      // membership, which matches the keys RootEffects creates.
      chatStore(scope, side, membership.takeIf { side == StudioChatSide.Member })
    }
    // A null dialogId opens the inbox with no requested dialog. A non-null id that studioUuid
    // turns into null falls through to the unavailable card instead of opening a default dialog.
    val requested = studioUuid(dialogId)
    if (store != null && (dialogId == null || requested != null)) {
      // Resetting on these keys discards inbox state when the side, membership or requested dialog
      // changes.
      key(generation, side, membership, requested) {
        StudioChatInbox(store, requested, onBack, true)
      }
    } else {
      // Gives system back the same effect as the close button in the fallback view.
      BackHandler(onBack = onBack)
      InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(Modifier.padding(InUCarSpacing.pageInset)) {
          InUCarButton(
            stringResource(R.string.swb_close), onBack, style = InUCarButtonStyle.Text,
          )
          InUCarCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.swb_open_chat_unavailable))
          }
        }
      }
    }
  }

  /**
   * The shared try-on composer's gateway to studio quotes, backed by this scope's
   * client chat store; null when there is no store, no records or no session.
   */
  override fun quoteGateway(scope: WiringScope): TryOnStudioQuoteGateway? {
    // Each missing prerequisite returns null before any file-backed cache, blocklist or operation
    // store is built.
    val store = clientChatStore(scope) ?: return null
    val signed = scope.records ?: return null
    val handle = scope.handle ?: return null
    val account = handle.accountId
    val studios = scope.model.getApplication<Application>()
    val blocklist = StudioDirectoryBlocklist.get(studios)
    val cache = TryOnResultCache(File(studios.noBackupFilesDir, "tryon-results"))
    val operations = tryOnOperationStore(studios)
    // The bridge opens the client chat. A null studio id opens it with no dialog; otherwise the
    // id's string form is the dialog id.
    return StudioQuoteGateway(
      owner = account,
      store = store,
      isCurrent = scope::isCurrent,
      blocked = blocklist::read,
      hasVehicle = { name -> vehicleNameMatches(signed, name) },
      photos = { request ->
        loadQuotePhotos(scope, handle, account, cache, operations, request)
      },
    ).bridge { studioId -> scope.model.openChat(scope, studio = false, dialogId = studioId?.toString()) }
  }

  /** This scope's client-side chat store. */
  fun clientChatStore(scope: WiringScope): StudioChatStore? =
    chatStore(scope, StudioChatSide.Client)
  /**
   * getOrPut under the map lock gives one store per key even with concurrent callers. The lambdas
   * capture scope and mode, so permission is re-evaluated on each use, not fixed at creation.
   */
  private fun chatStore(
    scope: WiringScope,
    side: StudioChatSide,
    membershipId: String? = null,
  ): StudioChatStore? {
    // Without a session no entry is created, so a later call with a session can still create one.
    val handle = scope.handle ?: return null
    val mode = scope.model.studioMember
    // Checked outside the lock. A store is only created if the side is permitted at the moment of
    // the first request.
    if (!chatStorePermitted(scope, side, mode, membershipId, handle)) return null
    val studios = scope.model.getApplication<Application>()
    val generation = scope.generation
    val key = ChatKey(generation, side, membershipId)
    return synchronized(stores) {
      stores.getOrPut(key) {
        // The work scope ties disk directory, sessions and retry scheduling to this account, side
        // and membership.
        val workScope = StudioChatWorkScope(handle.accountId, side, membershipId)
        val manager = studioChatSessions(studios)
        val http = studioChatSessionHttp(
          manager,
          handle,
          workScope,
          {
            // Lets the HTTP layer stop using the session once this generation is stale or the
            // side's permission is gone.
            chatStorePermitted(scope, side, mode, membershipId, handle)
          },
          onRoleUnavailable = {
            // A member's refusal may mean the membership changed; re-reading
            // the member session surfaces that.
            if (side == StudioChatSide.Member &&
              chatStorePermitted(scope, side, mode, membershipId, handle)
            ) {
              // Only refreshes while the membership is still permitted, so a stale generation
              // triggers no refresh.
              mode.refresh()
            }
          },
        )
        StudioChatStore(
          directory = workScope.directory(studios.noBackupFilesDir),
          api = StudioChatApi(http, side, membershipId),
          allowed = { chatStorePermitted(scope, side, mode, membershipId, handle) },
          dispose = { chatStoreDispose(workScope, studios) },
          syncMember = if (side == StudioChatSide.Member && membershipId != null)
            { { chatStoreMemberSync(mode, handle, membershipId, scope) } } else null,
        )
      }
    }
  }

  /**
   * Any side is refused once the scope is no longer current. A member store also needs the handle
   * still attached and the current member state naming the same membership. Example: if the state
   * now names membership "b", a store created for "a" is denied.
   */
  private fun chatStorePermitted(
    scope: WiringScope,
    side: StudioChatSide,
    mode: StudioMemberMode,
    membershipId: String?,
    handle: SessionHandle,
  ): Boolean {
    if (!scope.isCurrent()) return false
    return when (side) {
      StudioChatSide.Client -> true
      StudioChatSide.Studio ->
        (scope.screenState.value as? Screen.Account)?.studio.allowsOwnerChat()
      StudioChatSide.Member -> {
        val state = mode.state.value
        membershipId != null && mode.isAttached(handle) &&
          memberChatMembership(state) == membershipId
      }
    }
  }

  /**
   * Reading the member state with collectAsStateWithLifecycle makes callers recompose on
   * membership changes. The result is null when the scope is stale or the handle is not attached.
   */
  @Composable private fun memberChatId(scope: WiringScope): String? {
    val mode = scope.model.studioMember
    val state by mode.state.collectAsStateWithLifecycle()
    return memberChatMembership(state).takeIf {
      scope.isCurrent() && scope.handle?.let { mode.isAttached(it) } == true
    }
  }

  /**
   * Equality of this data class is the registry's identity. Two requests with the same generation,
   * side and membership share one store.
   */
  private data class ChatKey(
    val generation: String,
    val side: StudioChatSide,
    val membershipId: String?,
  )

  /**
   * Guarded by synchronized(stores) in chatStore and releaseChatStores.
   */
  private val stores = mutableMapOf<ChatKey, StudioChatStore>()
  internal val accountApi = InUCarApi()

  // Deliveries still queued when a store closes are handed to the retry worker.
  private val released = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * runCatching keeps a scheduling failure inside this launch. The SupervisorJob keeps such a
   * failure from cancelling other queued hand-offs.
   */
  private fun chatStoreDispose(work: StudioChatWorkScope, app: Application) {
    released.launch { runCatching { work.schedule(app) } }
  }

  /**
   * Passes scope::isCurrent so the refresh is checked against this store's generation.
   */
  private suspend fun chatStoreMemberSync(
    mode: StudioMemberMode,
    handle: SessionHandle,
    membershipId: String,
    scope: WiringScope,
  ): Boolean = mode.refreshAfterChatBooking(handle, membershipId, scope::isCurrent)

  /** Sends a studio report through this handle's session; session failures become report errors. */
  private suspend fun studioReport(handle: SessionHandle?, send: suspend (String) -> Unit) =
    withStudioReportSession({ block -> AccountWiring.withSession(checkNotNull(handle), block) }, send)

}

/** The Studios tab's studio button: a studio account leaves regular mode for its workspace. */
private fun InUCarViewModel.openStudioOnboarding() = setStudioRegularMode(false)
