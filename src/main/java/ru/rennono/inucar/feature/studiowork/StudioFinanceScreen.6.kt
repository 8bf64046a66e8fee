package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

// Studio choice field: a button that opens a dropdown of options and reports
// the key of the picked option.
@Composable
fun StudioChoiceField(label: Int, options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit, enabled: Boolean, placeholder: Int = R.string.sw_choose) {
    // Saveable, so an open menu stays open after recreation, such as on rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    StudioHeading(label)
    Box(contentAlignment = Alignment.TopStart) {
        // Matching ignores case, and a null or unknown selection shows the placeholder. The button
        // is disabled when there are no options, so an empty menu can never open.
        InUCarButton(options.firstOrNull { it.first.equals(selected, true) }?.second ?: stringResource(placeholder), { open = true }, style = InUCarButtonStyle.Secondary, enabled = enabled && options.isNotEmpty())
        // The option's key, not its shown text, is passed to onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) { options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { onSelect(key); open = false }) } }
    }
}
