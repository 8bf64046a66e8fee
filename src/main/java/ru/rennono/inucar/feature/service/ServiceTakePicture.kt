package ru.rennono.inucar.feature.service

import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The system camera writing a photo to the given content Uri; the result tells whether it did. */
class ServiceTakePicture : ActivityResultContracts.TakePicture()

/** A new empty photo file in the camera cache, shared through the garage photos FileProvider. */
suspend fun createServiceCaptureUri(context: Context): Uri = withContext(Dispatchers.IO) {
    val directory = File(context.cacheDir, "garage-camera/service").apply { mkdirs() }
    val photo = File.createTempFile("service-", ".jpg", directory)
    FileProvider.getUriForFile(context, context.packageName + ".garage.photos", photo)
}
