/*
 * Builds the text inputs for filtering studios: a search field and a date field, each an
 * OutlinedTextField whose text is held by the caller through value and onValueChange.
 * StudioSearchField resolves its label once and reuses it for the visible label and the
 * accessibility names, and shows a clear button only while text is present. DateField rewrites
 * every edit into digits with dots before passing it up.
 */
package ru.rennono.inucar.feature.studios

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

// Search field with a label, leading icon, a clear button shown while text is present,
// and a search IME action.
@Composable
internal fun StudioSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes labelRes: Int,
    @DrawableRes icon: Int,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Screen readers read the label from the field's contentDescription, so the visible Text is
    // hidden from accessibility to avoid announcing it twice.
    val label = stringResource(labelRes)
    // The clear button's description is formatted from the same label, so each field's button
    // names its own filter.
    val clear = stringResource(R.string.studios_clear_filter, label)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, Modifier.clearAndSetSemantics { hideFromAccessibility() }) },
        leadingIcon = { Icon(painterResource(icon), null) },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // Clicking passes an empty string up. Once the caller stores it, value is empty
                // and the button disappears on the next composition.
                IconButton(
                    { onValueChange("") },
                    Modifier.semantics { contentDescription = clear }) {
                    Icon(Icons.Default.Close, null)
                }
            }
        } else null,
        singleLine = true,
        shape = MaterialTheme.shapes.small,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        modifier = modifier.semantics { contentDescription = label },
    )
}

/**
 * The content description is chosen by comparing label with one exact string. Any other label gets
 * the second description.
 */
@Composable
private fun DateField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            // Keeps up to 8 digits and puts dots after the day and month parts
            val digits = raw.filter(Char::isDigit).take(8)
            onValueChange(buildString {
                // The digit filter strips dots inserted by earlier edits, so each edit is
                // reformatted from the digits alone. For example, "12.03.2024x5" keeps "12032024"
                // and becomes "12.03.2024".
                digits.forEachIndexed { i, c ->
                    if (i == 2 || i == 4) append('.')
                    append(c)
                }
            })
        },
        label = { Text(label) },
        leadingIcon = { Icon(painterResource(R.drawable.ic_calendar), null) },
        singleLine = true,
        shape = MaterialTheme.shapes.small,
        visualTransformation = DDMMYYYYVisualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
        modifier = modifier.semantics { contentDescription = if (label == "С") "Дата с" else "Дата по" },
    )
}
