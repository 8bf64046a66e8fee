package ru.rennono.inucar.feature.studiowork.team

/**
 * previous holds ids that existed before the create, so none of them can match; names compare
 * collapsed, e.g. " A  B " equals "A B".
 */
internal data class TeamCreateAttempt(
    val previous: Set<String>,
    val name: String,
    val role: StudioTeamRole,
    val staffId: String?,
) {
    // Finds a member not known before this attempt that matches its normalized name, role and staff link.
    fun find(
        members: List<StudioTeamMember>,
    ): StudioTeamMember? = members.firstOrNull { member ->
        member.id !in previous &&
            member.displayName ==
            name.trim().replace(
                Regex("""\s+"""),
                " ",
            ) &&
            member.role == role &&
            member.staffId.equals(
                staffId,
                ignoreCase = true,
            )
    }
}
