/*
 * Wraps the studio team endpoints on a shared StudioHttp and decodes each JSON reply with apiJson,
 * throwing IOException when an expected field is missing. Member ids go through studioUuid before
 * they become request paths. Every invite reply passes the link checks in inviteReply before it is
 * returned. join reads the membership before and after a failed request, so a join that went
 * through despite a server error or a timeout is still returned.
 */
package ru.rennono.inucar.feature.studiowork.team


import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.clientorder.StudioLink
import ru.rennono.inucar.feature.studiowork.clientorder.StudioLinkParser
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.settings.obj

/** Studio team roster, invite creation, member patches and membership lookup. */
class StudioTeamApi(private val http: StudioHttp) {
    /** Fails with [IOException] unless the response carries a `members` array; the result is sorted locally. */
    suspend fun members(): List<StudioTeamMember> {
        val result = http.json("studio/team")
        val array = result["members"] as? JsonArray ?: throw IOException()
        return sortedTeam(apiJson.decodeFromJsonElement(ListSerializer(StudioTeamMember.serializer()), array))
    }

    /** Validated locally before any request; the display name is sent trimmed. */
    suspend fun create(name: String, role: StudioTeamRole, staffId: String?): StudioInviteReply {
        require(canSaveTeamMember(name, role, staffId))
        val body = buildJsonObject {
            put("displayName", name.trim()); put("role", role.name)
            studioUuid(staffId)?.let { put("staffId", it) }
        }
        return inviteReply(http.json("studio/team", "POST", body))
    }

    suspend fun patch(
        id: String,
        role: StudioTeamRole? = null,
        staff: StudioStaffPatch = StudioStaffPatch.Unchanged,
        disabled: Boolean? = null,
    ): StudioTeamMember {
        val result = http.json(memberPath(id), "PATCH", studioTeamPatch(role, staff, disabled))
        return result.required<StudioTeamMember>("member")
    }

    suspend fun renew(id: String): StudioInviteReply = inviteReply(http.json("${memberPath(id)}/invite", "POST"))

    /** Returns null when the caller is not a studio member. */
    suspend fun membership(): StudioMemberInfo? = try {
        apiJson.decodeFromJsonElement(StudioMemberInfo.serializer().nullable, http.json("studio/member"))
    } catch (e: StudioHttpError) {
        // Only these two error codes mean "not a member" and become null; any other
        // StudioHttpError propagates to the caller.
        if (e.code == "not_member" || e.code == "max_required") null else throw e
    }

    suspend fun join(token: String): StudioMemberInfo {
        require(StudioLinkParser.isInviteToken(token))
        // This snapshot lets the check after a failure tell a newly created membership from one
        // the caller already had.
        val before = membership()
        return try {
            http.json("studio/join", "POST", buildJsonObject { put("token", token) }).required<StudioMemberInfo>("member")
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so the generic Exception branch never treats it as a
            // failed join.
            throw e
        } catch (e: Exception) {
            // Client errors other than a timeout mean the join was rejected; otherwise check
            // whether a new membership was created anyway.
            if (e is StudioHttpError && e.status < 500 && e.status != 408) throw e
            // If the verification call fails as well, the result is null, so the original request
            // error is the one rethrown.
            val verification = try {
                membership()
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                null
            }
            // Example: if before has membershipId "a" and verification has "b", the join counts as
            // done and verification is returned. If verification is null or still has "a", the
            // original exception e is thrown.
            verification?.membershipId?.takeIf { it != before?.membershipId }?.let { verification } ?: throw e
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when studioUuid returns null, so patch and
     * renew fail before any request is sent.
     */
    private fun memberPath(id: String) = "studio/team/${requireNotNull(studioUuid(id))}"

    private fun inviteReply(result: JsonObject): StudioInviteReply {
        val reply = apiJson.decodeFromJsonElement(StudioInviteReply.serializer(), result)
        val invite = StudioLinkParser.parse(reply.invite.link) as? StudioLink.Invite
        val appInvite = StudioLinkParser.parse(reply.invite.appLink) as? StudioLink.Invite
        if (invite == null || invite.token != appInvite?.token ||
            !reply.invite.link.startsWith("https://") || !reply.invite.appLink.startsWith("inucar://") ||
            studioInstant(reply.invite.expiresAt) == null) throw IOException()
        return reply
    }

    /**
     * The reified T picks the deserializer from the call site. When obj returns null for the key,
     * the result is an IOException instead of a decode error.
     */
    private inline fun <reified T> JsonObject.required(key: String): T =
        apiJson.decodeFromJsonElement(this.obj(key) ?: throw IOException())
}
