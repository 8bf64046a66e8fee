/*
 * Renders the body of one try-on history card: a delete menu, a thumbnail stage, then a text
 * column with an optional badge, the title, the creation date and retention details. The menu's
 * open flag and the item awaiting deletion live in MutableState owned by the caller, so this
 * composable only reads and writes them. Thumbnail state is three-way: null means no result yet, a
 * success with a bitmap shows the image, and a failure falls back to an icon.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.tryon.interior.InteriorGaragePresentation
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
private fun ColumnScope.TryOnHistoryItemCardContent(
    canDelete: Boolean,
    menuOpen: androidx.compose.runtime.MutableState<Boolean>,
    pendingDelete: androidx.compose.runtime.MutableState<TryOnGarageItem?>,
    item: TryOnGarageItem,
    online: Boolean,
    thumbnail: androidx.compose.runtime.State<kotlin.Result<Bitmap>?>,
    interior: InteriorGaragePresentation?,
    catalog: TryOnCatalog?,
) {
    // Expansion needs canDelete as well, so a menuOpen left true never shows the menu when
    // deletion is not allowed.
    DropdownMenu(
        expanded = menuOpen.value && canDelete,
        onDismissRequest = { menuOpen.value = false },
    ) {
        // Choosing delete closes the menu and only records the item in pendingDelete; nothing is
        // removed inside this composable.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.action_delete)) },
            onClick = {
                menuOpen.value = false
                pendingDelete.value = item
            },
        )
    }
    // The aspect ratio fixes height as width divided by 1.58, so a 316dp-wide card gets a
    // 200dp-tall stage.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.58f)
            .clip(MaterialTheme.shapes.medium)
            .background(InUCarPalette.stage),
        contentAlignment = Alignment.Center,
    ) {
        // getOrNull maps a failed Result to null, so both a failed load and a missing result skip
        // the image branch.
        val bitmap = thumbnail.value?.getOrNull()
        when {
            bitmap != null -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The skeleton shows only while no result has arrived and the device is online.
            // Offline with no result, or after a failed load, the icon is shown instead.
            thumbnail.value == null && online -> InUCarMediaSkeleton(Modifier.fillMaxSize())
            else -> Icon(
                painterResource(R.drawable.spravochniki_article_sparkles),
                contentDescription = null,
            )
        }
    }
    Column(
        modifier = Modifier.padding(top = InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        // The badge line appears only for interior presentations.
        interior?.let {
            Text(it.badge, style = InUCarType.stamp, color = InUCarPalette.gold)
        }
        // Title precedence is the interior title, then the catalog labels joined with " · "
        // (["Red", "Sport"] gives "Red · Sport"), then a string resource chosen by
        // isDemonstration. An empty label list joins to a blank string, which is discarded.
        Text(
            interior?.title
                ?: catalog?.labels(item.look)?.joinToString(" · ")?.takeIf(String::isNotBlank)
                ?: stringResource(
                    if (item.isDemonstration) R.string.tryon_archive_demo_title
                    else R.string.tryon_archive_title,
                ),
            style = InUCarType.heading,
        )
        val locale = LocalConfiguration.current.locales[0]
        // The label is recomputed only when createdAt or the locale changes. The system zone is
        // not a key, so a zone change alone keeps the old label.
        val createdLabel = remember(item.createdAt, locale) {
            // If createdAt is not an ISO-8601 instant, Instant.parse throws, the label becomes
            // null and the date line is omitted.
            runCatching {
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(locale)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(item.createdAt))
            }.getOrNull()
        }
        createdLabel?.let {
            Text(it, style = InUCarType.support)
        }
        ResultRetention(item.expiresAt)
    }
}
