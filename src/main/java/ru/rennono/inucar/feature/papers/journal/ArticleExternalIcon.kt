package ru.rennono.inucar.feature.papers.journal

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Lucide

/** Marks a link that opens outside the app. */
@Composable
fun ArticleExternalIcon() {
    Icon(Lucide.ExternalLink, contentDescription = null)
}
