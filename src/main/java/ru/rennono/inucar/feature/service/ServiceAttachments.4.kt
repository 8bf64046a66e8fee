/*
 * Lays out service attachments as a grid of thumbnail tiles inside a width-constrained box, with
 * the column count chosen from the available width and the font scale. Each tile opens its
 * attachment on tap. Unless the shelf is read-only, a long press shows a dropdown menu, whose
 * items come from serviceAttachmentMenuContent; the tile's accessibility actions come from
 * serviceAttachmentSemanticsForAttachment. Each tile keeps its own menu-open flag, which the
 * long-press handler, the pause effect, the dismiss callback and the menu content all read or
 * change.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarThumbnailRow

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BoxWithConstraintsScope.serviceAttachmentShelfContent(
    attachments: List<ServiceAttachment>,
    current: BookRow?,
    books: ServiceBooks,
    readOnly: Boolean,
    failureText: String?,
    onOpen: (ServiceAttachment) -> Unit,
    retryLabel: String,
    onRemove: (ServiceAttachment) -> Unit
) {
    // maxWidth.value is the box's width in dp; chunked below needs columns of at least 1,
    // otherwise it throws.
    val columns = serviceAttachmentColumns(maxWidth.value, LocalDensity.current.fontScale)
    // Rows of `columns` attachments; a short last row is padded by one weighted spacer.
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.S)) {
        // An empty list produces no rows; with 5 attachments and 3 columns the rows hold 3 and
        // then 2 tiles.
        attachments.chunked(columns).forEach { rowAttachments ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.M),
                verticalAlignment = Alignment.Top
            ) {
                rowAttachments.forEach { attachment ->
                    Box(Modifier.weight(1f)) {
                        // The flag is remembered per tile slot in this loop, so if the list
                        // changes order it follows the position rather than the attachment.
                        val menuOpen = remember { mutableStateOf(false) }
                        // An open menu closes when the screen pauses.
                        if (menuOpen.value) {
                            // The effect is only in the composition while the menu is open, so
                            // closed tiles register no lifecycle observer.
                            LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
                                menuOpen.value = false
                            }
                        }
                        // Relative path of the attachment's file in the synced record, if any.
                        val relativePath = current?.record?.attachments?.get(attachment.fileName)
                        // A null path, from a missing book row, record or map entry for this file
                        // name, is still passed on to rememberThumbnail.
                        val thumbnail = rememberThumbnail(books, relativePath, attachment)
                        InUCarThumbnailRow(
                            title = attachment.name,
                            modifier = Modifier
                                .combinedClickable(
                                    enabled = !readOnly,
                                    onClickLabel = failureText,
                                    role = Role.Button,
                                    onLongClick = if (readOnly) {
                                        null
                                    } else {
                                        { menuOpen.value = true }
                                    },
                                    onClick = {
                                        onOpen(attachment)
                                    }
                                )
                                .semantics {
                                    serviceAttachmentSemanticsForAttachment(
                                        readOnly = readOnly,
                                        retryLabel = retryLabel,
                                        onRemove = onRemove,
                                        attachment = attachment
                                    )
                                },
                            helperText = serviceAttachmentSize(attachment.size)
                        ) {
                            serviceAttachmentThumbnailContent(attachment, thumbnail)
                        }
                        // The menu is anchored to this tile's Box; a dismiss request, such as a
                        // tap outside, clears the same flag the long press set.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false }
                        ) {
                            // The content gets the flag itself rather than a callback, so it can
                            // change the menu's open state directly.
                            serviceAttachmentMenuContent(
                                readOnly = readOnly,
                                onRemove = onRemove,
                                attachment = attachment,
                                removeTitle = retryLabel,
                                menuOpen = menuOpen
                            )
                        }
                    }
                }
                // In the 3-then-2 example, the second row gets a spacer of weight 1, so each of
                // its two tiles stays one third wide like those in the full row.
                if (columns > rowAttachments.size) {
                    Spacer(Modifier.weight((columns - rowAttachments.size).toFloat()))
                }
            }
        }
    }
}
