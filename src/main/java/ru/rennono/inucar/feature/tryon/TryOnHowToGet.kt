/*
 * Shows a modal dialog that explains two allowance rules, each drawn by the private card helper
 * from a title and a detail string resource. Both a tap outside the dialog and the confirm button
 * call the same onDismiss callback.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarType

/** Краткое пояснение «как проверяется и как получить попытку». */
@Composable
fun TryOnHowToGet(onDismiss: () -> Unit) {
    // The dialog keeps no visibility state of its own, so it only closes if the caller stops
    // composing it inside onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Как проверяется и как получить попытку") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Both rules use the same card layout and differ only in the resources passed in.
                TryOnAllowanceRule(
                    title = R.string.tryon_rule_garage_title,
                    detail = R.string.tryon_rule_garage_detail,
                )
                TryOnAllowanceRule(
                    title = R.string.tryon_rule_ai_title,
                    detail = R.string.tryon_rule_ai_detail,
                )
            }
        },
        confirmButton = {
            InUCarButton(text = stringResource(R.string.tryon_understood), onClick = onDismiss, style = InUCarButtonStyle.Text)
        },
    )
}

/**
 * Title and detail are string resource ids, which are resolved with stringResource when the card
 * is composed.
 */
@Composable
private fun TryOnAllowanceRule(title: Int, detail: Int) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Heading semantics let accessibility services treat the rule title as a heading they
            // can jump between.
            Text(
                text = stringResource(title),
                style = InUCarType.heading,
                modifier = Modifier.semantics { heading() },
            )
            Text(stringResource(detail))
        }
    }
}
