package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlin.collections.getOrNull

private val LabDemoPhotoSha =
    "ee1d66d94ad61e2bec04f556eb4d6c1d7f06886ac068f0846d376a6c9e0c35a3"

private val LabDemoMaskSha =
    "2c559ccf59dc94343ae795ac8c560d160a43926e70604f3aa89be70a28546356"

/**
 * Витрина-пресет try-on: рендерит [TryOnLabWorkshop] СРАЗУ на нужной странице, минуя UI-ввод.
 * Ничего не показывает, если лаборатория недоступна ([canOpenTryOnLab]).
 *
 * Страница выбирается так: extra `TRYON_LAB_WORKSHOP=1` у активности — МЕНЮ мастерской,
 * иначе при включённом live-пресете — «Живое видео», иначе — снимок.
 * Фильм берётся по [initialFilmId], а если его нет — по индексу [initialFilmIndex] в каталоге.
 */
@Composable
fun TryOnPhotoPreview(
    modifier: Modifier,
    catalog: TryOnCatalog,
    initialPhotoName: String?,
    initialFilmIndex: Int?,
    initialFilmId: String?,
    onBack: () -> Unit,
    onHandoff: (source: String, photoName: String?, filmId: String?) -> Unit,
) {
    val context = LocalContext.current
    if (!context.canOpenTryOnLab()) return
    val activity = context.tryOnLabActivity()
    val workshopDemo =
        activity?.intent?.getStringExtra("TRYON_LAB_WORKSHOP") == "1"
    // The workshop flag is checked first, so it overrides the live preset.
    val page = when {
        workshopDemo -> TryOnLabPage.Menu
        context.tryOnCatalogPreview().live -> TryOnLabPage.Live
        else -> TryOnLabPage.Photo
    }
    // An explicit film id wins. Otherwise the index goes through getOrNull, so a negative,
    // out-of-range or null index passes a null film id.
    TryOnLabWorkshop(
        modifier = modifier,
        onClose = onBack,
        initialPage = page,
        initialPhotoName = initialPhotoName,
        initialFilmId = initialFilmId ?: initialFilmIndex?.let { catalog.films.getOrNull(it)?.id },
        onHandoff = onHandoff,
    )
}
