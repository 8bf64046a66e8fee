package ru.rennono.inucar.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * The title slot of an AlertDialog: title style, announced as a heading.
 */
@Composable
fun InUCarDialogTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.semantics { heading() },
        color = InUCarPalette.primaryText,
        style = InUCarType.title,
    )
}
