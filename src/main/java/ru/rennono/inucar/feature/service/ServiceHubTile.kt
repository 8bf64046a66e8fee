/*
 * Holds one service hub tile's title, caption, due marker, icon and click action.
 */
package ru.rennono.inucar.feature.service

internal data class ServiceHubTile(
    val title: Int,
    val caption: String,
    val due: Due = Due.None,
    val icon: Int,
    val enabled: Boolean = true,
    val open: () -> Unit,
)
