package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarSpacing

// Lays out text lines in a selectable lazy column, optionally preceded by the original controls.
@Composable
private fun AttachmentTextDocument(
    lines: List<String>,
    originalControls: (@Composable () -> Unit)? = null,
) {
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = InUCarSpacing.pageInset),
        ) {
            // Controls are the first lazy item, so they scroll away with the text; null adds no
            // item.
            originalControls?.let { content ->
                item { content() }
            }
            // One item per line means only visible lines are composed; an empty list shows only
            // the controls, if any.
            items(lines) { line ->
                AttachmentTextDocumentItem(line)
            }
        }
    }
}

@Composable
private fun AttachmentTextDocumentItem(line: String) {
    // Monospace keeps characters aligned in columns from line to line.
    Text(
        text = line,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = InUCarSpacing.pageInset, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}
