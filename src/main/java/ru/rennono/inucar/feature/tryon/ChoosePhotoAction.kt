/*
 * Wraps choosePhoto as a no-argument callable that also carries function-reference metadata (name
 * and signature), so it can be handed to any code expecting a Function0<Unit>.
 */
package ru.rennono.inucar.feature.tryon

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class ChoosePhotoAction(
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val errorState: MutableState<Int?>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "choosePhoto",
    "TryOnPhotoActions\$choosePhoto(Landroidx/activity/compose/" +
        "ManagedActivityResultLauncher;Landroidx/compose/runtime/MutableState;)V",
    0,
), Function0<Unit> {
    override fun invoke() {
        // Each invocation calls choosePhoto again with the same launcher and error state captured
        // at construction.
        choosePhoto(pick, errorState)
    }
}
