package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import android.content.Intent
import android.provider.MediaStore
import java.time.Instant

/** A slot of an STS or policy; null when the slot holds no file. */
typealias RegistrationFile = String

/** A file picked or scanned into a draft slot, or the slot's file removed. */
sealed interface ImportedPaper {
    data object Removed : ImportedPaper
    class Bytes(val content: ByteArray) : ImportedPaper
}

/** A scan corner in image fractions, 0..1 on each axis. */
data class ScanPoint(val x: Float, val y: Float)

/** The system camera writing a full-size photo to the given Uri. */
class TakePaperPicture : ActivityResultContract<Uri, Boolean>() {
    override fun createIntent(context: Context, input: Uri): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, input)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == android.app.Activity.RESULT_OK
}

/** The OSAGO facts that the classic dossier found for a car. */
data class DossierPolicyAnswer(
    val number: String,
    val series: String,
    val insurer: String,
    val startDate: Instant?,
    val endDate: Instant?,
)
