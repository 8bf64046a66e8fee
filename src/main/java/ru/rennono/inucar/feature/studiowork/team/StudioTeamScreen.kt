/*
 * Shows a studio's team, loaded from a server API, and lets the user add members, enable or
 * disable them, renew invite links and change a member's role or staff binding. StudioTeamScreen
 * owns all screen state. Every write goes through mutate, and the loading and saving flags keep a
 * refresh and a write from running at once. Failures become a string resource id in error.
 * TeamMemberForm serves both the create and edit flows and passes a trimmed name, a role and an
 * optional binding to the caller's save lambda. TeamInviteDialog takes the reply of a create or
 * renew call and offers sharing or copying of the link. A create that fails uncertainly is
 * remembered, so a retry can renew that member's invite instead of creating a second member.
 */
package ru.rennono.inucar.feature.studiowork.team

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.res.stringResource
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.feature.studiowork.StudioDashboardCard
import ru.rennono.inucar.feature.studiowork.StudioDashboardLoading
import ru.rennono.inucar.feature.studiowork.StudioDashboardPage
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

// Экран команды студии: доступен только на тарифе max с серверным хранением.
@Composable
fun StudioTeamScreen(
    studio: StudioAccount,
    studioName: String,
    rawBook: JsonObject,
    accessToken: suspend () -> String,
) {
    // Recomputed only when the rawBook instance changes; it runs before the tier check, so it is
    // also evaluated for locked studios.
    val staffOptions = remember(rawBook) { studioStaffOptions(rawBook) }

    // Any tier other than max, or max with storage other than server, shows a locked card and
    // returns before any API or state is created. For example, tier "max" with storage "local"
    // gets the swb_team_max_storage title, while any other tier gets swb_max_only.
    if (studio.tier != "max" || studio.storage != "server") {
        StudioDashboardPage {
            StudioDashboardCard {
                Text(
                    stringResource(
                        if (studio.tier == "max") R.string.swb_team_max_storage else R.string.swb_max_only,
                    ),
                    style = InUCarType.title,
                    color = InUCarPalette.gold,
                )
                Text(
                    stringResource(R.string.swb_team_locked_description),
                    style = InUCarType.support,
                )
            }
        }
        return
    }

    // The api below is remembered without keys, so it reads the token through this updated state
    // and always calls the newest accessToken lambda the caller passed.
    val tokenSource = rememberUpdatedState(accessToken)
    // Built once per entry into composition, so LaunchedEffect(api) loads the list a single time
    // rather than on every recomposition.
    val api = remember { StudioTeamApi(StudioHttp({ tokenSource.value() })) }
    val teamScope = rememberCoroutineScope()
    // null means the list has not loaded yet, which is kept apart from an empty team; the spinner,
    // the empty state and the add button all depend on that difference.
    var members by remember { mutableStateOf<List<StudioTeamMember>?>(null) }
    var selected by remember { mutableStateOf<StudioTeamMember?>(null) }
    var editing by remember { mutableStateOf<StudioTeamMember?>(null) }
    // Only this flag survives activity recreation; the selected, editing and invite dialogs are
    // plain remembered state and close on recreation.
    var editorCreating by rememberSaveable { mutableStateOf(false) }
    var pendingInvite by remember { mutableStateOf<StudioInviteReply?>(null) }
    // Holds a string resource id from teamError, not a message, and is shared by the page banner
    // and both forms.
    var error by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Незавершённая попытка создания участника, сохраняемая между повторами.
    var createAttempt by remember { mutableStateOf<TeamCreateAttempt?>(null) }

    // Drops any member whose id matches case-insensitively, appends the new one and re-sorts with
    // sortedTeam. A null list is treated as empty, so the first reply still produces a one-item
    // list.
    fun replace(member: StudioTeamMember) {
        members = sortedTeam(members.orEmpty().filter { item -> !item.id.equals(member.id, ignoreCase = true) } + member)
    }

    // Skipped while a load or a write is running, so a pull-to-refresh cannot overwrite the result
    // of a pending mutation. Cancellation is rethrown so the coroutine really stops; any other
    // failure sets error and keeps the members already shown.
    suspend fun refresh() {
        if (loading || saving) return
        loading = true
        try {
            members = api.members()
            error = null
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error = teamError(failure)
        } finally {
            loading = false
        }
    }

    // saving is set before launch, so a second tap in the same frame returns at the guard and the
    // controls disable at once. The block runs in teamScope and is cancelled when the screen
    // leaves composition.
    fun mutate(block: suspend () -> Unit) {
        if (loading || saving) return
        saving = true
        error = null
        teamScope.launch {
            try {
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = teamError(failure)
            } finally {
                saving = false
            }
        }
    }

    // Because api is stable, this first load runs once, when the screen enters composition.
    LaunchedEffect(api) { refresh() }

    PullToRefreshBox(
        isRefreshing = loading,
        onRefresh = { teamScope.launch { refresh() } },
    ) {
        StudioDashboardPage {
            StudioDashboardCard {
                Text(stringResource(R.string.swb_team_description), style = InUCarType.support)
            }
            // The banner and retry appear only while no form is open, because the open form shows
            // the same error itself.
            error?.takeIf { !editorCreating && editing == null }?.let {
                InUCarState(InUCarStateKind.Error, stringResource(it))
                InUCarButton(
                    stringResource(R.string.swb_retry),
                    onClick = { teamScope.launch { refresh() } },
                    style = InUCarButtonStyle.Text,
                    enabled = !saving && !loading,
                )
            }
            Text(stringResource(R.string.swb_team), style = InUCarType.heading)
            // The spinner covers only the first load; later refreshes keep the current list and
            // use the pull-to-refresh indicator.
            if (members == null && loading) StudioDashboardLoading(InUCarLayout.primaryTarget)
            members?.takeIf { it.isEmpty() }?.let {
                if (!loading) InUCarState(InUCarStateKind.Empty, stringResource(R.string.swb_team_empty))
            }
            for (member in members.orEmpty()) {
                // Keying by id keeps each card's composition attached to the same member when
                // sortedTeam reorders the list.
                key(member.id) {
                    // The clock is read during composition, so the timing text only changes when
                    // the card recomposes.
                    val now = Instant.now()
                    val timing = member.timing(now)
                    // timing gives a resource id and an optional instant. With an instant, the
                    // formatted stamp is passed as the format argument; without one, the resource
                    // is used alone.
                    val detail = timing.second?.let { stringResource(timing.first, studioStamp(it)) }
                        ?: stringResource(timing.first)
                    StudioDashboardCard(
                        spacing = InUCarSpacing.xs,
                        enabled = !saving && !loading,
                        onClick = {
                            selected = member
                            error = null
                        },
                    ) {
                        Text(member.displayName, style = InUCarType.heading)
                        Text(
                            stringResource(R.string.swb_team_member_state, stringResource(member.role.title), detail),
                            style = InUCarType.support,
                            color = InUCarPalette.secondaryText,
                        )
                    }
                }
            }
            val count = members?.size ?: 0
            // Fifty is the cap: at 50 members the notice shows and the add button is disabled. Add
            // also stays disabled until a first load succeeds and members is non-null.
            if (count >= 50) Text(stringResource(R.string.swb_team_full))
            InUCarButton(
                stringResource(R.string.swb_team_add),
                onClick = {
                    editorCreating = true
                    error = null
                },
                enabled = count < 50 && !saving && !loading && members != null,
            )
        }
    }

    // Назначаемые сотрудники: уволенные и без корректного uuid не предлагаются.
    val staffAssignable = staffOptions.filter { !it.isFired && studioUuid(it.id) != null }
    if (editorCreating) {
        TeamMemberForm(
            member = null,
            staff = staffAssignable,
            busy = saving,
            error = error,
            onDismiss = {
                if (!saving) {
                    editorCreating = false
                    error = null
                }
            },
            save = { name, role, binding ->
                mutate {
                    // Members are fetched first so an earlier uncertain attempt is matched against
                    // the current list; a found member gets a renewed invite instead of a copy.
                    val list = api.members().also { members = it }
                    // A found member is the one the last uncertain attempt may have created; with
                    // no match, the stale attempt is dropped on the next line.
                    val match = createAttempt?.find(list)
                    if (match == null) createAttempt = null
                    val reply = if (match == null) {
                        // Snapshots the ids already present, plus the inputs, before the request
                        // is sent.
                        val attempt = TeamCreateAttempt(list.map { it.id }.toSet(), name, role, binding)
                        try {
                            api.create(name, role, binding)
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            // Without a clear client-side rejection the member may already exist.
                            if ((failure as? StudioHttpError)?.status.let { it == null || it >= 500 }) createAttempt = attempt
                            throw failure
                        }
                    } else {
                        // The attempt is cleared only after renew succeeds; if renew throws, it
                        // stays for another retry.
                        api.renew(match.id).also { createAttempt = null }
                    }
                    // These run only after success. On failure mutate stops at the exception, so
                    // the form stays open and shows the error.
                    replace(reply.member)
                    editorCreating = false
                    pendingInvite = reply
                }
            },
        )
    }
    // The action dialog closes before the request starts. For a disabled member the confirm button
    // offers enable, and patch sends the inverted flag.
    selected?.let { member ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                val disabled = member.state == StudioTeamState.disabled
                InUCarButton(
                    stringResource(if (disabled) R.string.swb_team_enable else R.string.swb_team_disable),
                    onClick = {
                        selected = null
                        mutate { replace(api.patch(member.id, disabled = !disabled)) }
                    },
                    style = InUCarButtonStyle.Text,
                )
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.swb_cancel), onClick = { selected = null }, style = InUCarButtonStyle.Text)
            },
            title = { Text(member.displayName) },
            text = {
                Column {
                    // A disabled member is offered only re-enabling; new links and role changes
                    // need an active member.
                    if (member.state != StudioTeamState.disabled) {
                        InUCarButton(
                            stringResource(R.string.swb_team_new_link),
                            onClick = {
                                selected = null
                                mutate {
                                    // The renewed invite also updates the member's row and opens
                                    // the invite dialog.
                                    api.renew(member.id).also {
                                        replace(it.member)
                                        pendingInvite = it
                                    }
                                }
                            },
                            style = InUCarButtonStyle.Text,
                        )
                        InUCarButton(
                            stringResource(R.string.swb_team_change_role),
                            onClick = {
                                selected = null
                                editing = member
                            },
                            style = InUCarButtonStyle.Text,
                        )
                    }
                }
            },
        )
    }

    // Keying by id resets the form's saved fields when a different member is edited, since
    // rememberSaveable uses its initial values only once.
    editing?.let { member ->
        key(member.id) {
            TeamMemberForm(
                member = member,
                staff = staffAssignable,
                busy = saving,
                error = error,
                onDismiss = {
                    if (!saving) {
                        editing = null
                        error = null
                    }
                },
                save = { _, role, binding ->
                    mutate {
                        // Unchanged is sent when the binding matches the current staffId ignoring
                        // case, including both being null. Otherwise Set carries the new binding,
                        // which is null when the no-binding option is picked.
                        val link = if (binding.equals(member.staffId, ignoreCase = true)) StudioStaffPatch.Unchanged else StudioStaffPatch.Set(binding)
                        replace(api.patch(member.id, role = role, staff = link))
                        // The form closes only after the patch succeeds.
                        editing = null
                    }
                },
            )
        }
    }
    pendingInvite?.let { invite ->
        TeamInviteDialog(reply = invite, studioName = studioName, onDismiss = { pendingInvite = null })
    }
}

/**
 * Fields start from the member or from an empty name, the master role and no staff, and they
 * survive recreation. Save needs canSaveTeamMember to pass, and for edits the role or binding must
 * also change.
 */
@Composable
private fun TeamMemberForm(
    member: StudioTeamMember?,
    staff: List<StudioStaffOption>,
    busy: Boolean,
    error: Int?,
    onDismiss: () -> Unit,
    save: (String, StudioTeamRole, String?) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(member?.displayName.orEmpty()) }
    var role by rememberSaveable { mutableStateOf(member?.role ?: StudioTeamRole.master) }
    var staffId by rememberSaveable { mutableStateOf(member?.staffId) }
    // Прежняя привязка участника остаётся выбранной, даже если её нет среди
    // доступных сотрудников (кроме роли мастера).
    val binding = if (staffId.equals(member?.staffId, ignoreCase = true) && role != StudioTeamRole.master) {
        // The previous binding stays selected for non-master roles even if that staff entry was
        // filtered out as fired or invalid. For example, a member bound to a fired staff id keeps
        // it as admin, but switching to master looks it up in staff, fails and gives null.
        staffId
    } else {
        // A staffId not found among the assignable staff gives null, so the no-staff option shows
        // as selected.
        staff.firstOrNull { it.id.equals(staffId, ignoreCase = true) }?.id
    }
    // Only chooses the label of the none option.
    val clearedMaster = role == StudioTeamRole.master
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (member == null) stringResource(R.string.swb_team_new) else stringResource(R.string.swb_team_role)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // The name field shows only when creating; the edit save ignores the name it
                // receives.
                if (member == null) {
                    Text(stringResource(R.string.swb_team_name))
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        enabled = !busy,
                        label = { Text(stringResource(R.string.swb_team_name)) },
                        singleLine = true,
                    )
                    Text(stringResource(R.string.swb_team_role))
                }
                Column(modifier = Modifier.selectableGroup()) {
                    StudioTeamRole.entries.forEach { value ->
                        TeamRadio(stringResource(value.title), selected = role == value, enabled = !busy) { role = value }
                    }
                }
                Text(stringResource(role.summary))
                Text(stringResource(R.string.swb_team_staff_section))
                Column(modifier = Modifier.selectableGroup()) {
                    // Selected whenever binding is null, which includes a chosen id that is no
                    // longer assignable.
                    TeamRadio(
                        stringResource(if (clearedMaster) R.string.swb_team_no_staff else R.string.swb_team_no_binding),
                        selected = binding == null,
                        enabled = !busy,
                    ) { staffId = null }
                    staff.forEach { option ->
                        TeamRadio(option.name, selected = binding == option.id, enabled = !busy) { staffId = option.id }
                    }
                }
                Text(
                    stringResource(if (staff.isEmpty()) R.string.swb_team_staff_empty else R.string.swb_team_staff_info),
                )
                // The shared screen error shows inside the form while it is open.
                error?.let { Text(stringResource(it), color = InUCarPalette.danger) }
            }
        },
        confirmButton = {
            InUCarButton(
                if (busy) stringResource(R.string.swb_saving) else stringResource(if (member == null) R.string.swb_team_create else R.string.swb_done),
                onClick = { save(name.trim(), role, binding) },
                style = InUCarButtonStyle.Text,
                enabled = !busy && canSaveTeamMember(name, role, binding) && (member == null || role != member.role || !binding.equals(member.staffId, ignoreCase = true)),
            )
        },
        dismissButton = { InUCarButton(stringResource(R.string.swb_cancel), onClick = onDismiss, style = InUCarButtonStyle.Text, enabled = !busy) },
    )
}

/**
 * The whole row is one selectable target with the radio-button role, so clicks anywhere count. The
 * RadioButton has no click handler of its own, and the row keeps at least the minimum touch
 * height.
 */
@Composable
fun TeamRadio(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(label)
    }
}

@Composable
private fun TeamInviteDialog(reply: StudioInviteReply, studioName: String, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The copied flag resets when a different invite is shown.
    val (copied, setCopied) = remember(reply.invite) { mutableStateOf(false) }
    // Expiry becomes an empty string when studioInstant cannot produce an instant.
    val expires = studioInstant(reply.invite.expiresAt)?.let { studioStamp(it) }.orEmpty()
    // A blank or whitespace-only studio name falls back to the generic destination text.
    val destinationName = studioName.trim().ifEmpty { null }
    val destination = if (destinationName != null) {
        stringResource(R.string.swb_team_destination_name, destinationName)
    } else {
        stringResource(R.string.swb_team_destination)
    }
    // The shared text combines the destination, both links and the expiry.
    val text = stringResource(R.string.swb_team_share_text, destination, reply.invite.link, reply.invite.appLink, expires)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.swb_team_invite)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                Text(stringResource(R.string.swb_team_member_state, reply.member.displayName, stringResource(reply.member.role.title)))
                Text(reply.invite.link, color = InUCarPalette.gold)
                Text(stringResource(R.string.swb_team_invite_note, studioName))
                // Opens the system chooser with a plain-text send intent that carries the full
                // share text.
                InUCarButton(
                    stringResource(R.string.swb_send),
                    onClick = {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    },
                )
                // Copies only the web link, not the full share text, and switches the label to
                // copied.
                InUCarButton(
                    stringResource(if (copied) R.string.swb_copied else R.string.swb_copy),
                    onClick = {
                        clipboard.setText(AnnotatedString(reply.invite.link))
                        setCopied(true)
                    },
                    style = InUCarButtonStyle.Secondary,
                )
            }
        },
        confirmButton = { InUCarButton(stringResource(R.string.swb_done), onClick = onDismiss, style = InUCarButtonStyle.Text) },
    )
}
