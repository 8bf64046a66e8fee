package ru.rennono.inucar.feature.europrotocol

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

// Marks the node as a heading for accessibility services.
private object HeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Lets this object stand in for a semantics block lambda.
     */
    override fun invoke(props: SemanticsPropertyReceiver) {
        props.heading()
    }
}
