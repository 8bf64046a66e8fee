/*
 * Exposes readLabDemo as a function value from a Context to a demo frame.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

internal object LabDemoReader : (Context) -> LabPhotoFrame {
    override fun invoke(ctx: Context): LabPhotoFrame = readLabDemo(ctx)
}
