/*
 * Renders the string at a given index as a padded body-text row inside a lazy list.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

class AttachmentTextItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bounded = items[index]
        // An empty string is passed to Text as a single space instead.
        Text(
            bounded.ifEmpty { " " },
            Modifier.padding(horizontal = InUCarSpacing.pageInset),
            style = InUCarType.body,
        )
    }
}
