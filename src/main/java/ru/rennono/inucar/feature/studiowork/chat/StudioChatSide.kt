/*
 * Chat sides; every side except Client counts as studio.
 */
package ru.rennono.inucar.feature.studiowork.chat

enum class StudioChatSide {
    Client,
    Studio,
    Member;

    val route: String get() = name.lowercase()
    val isStudio: Boolean get() = this != Client
}
