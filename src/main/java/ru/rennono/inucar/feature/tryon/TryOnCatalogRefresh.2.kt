/*
 * Publishes a film count for a cached try-on catalog and checks parsed film lists against strict
 * field rules. The flow reads the bundled asset once and passes it, with the cache file, to
 * TryOnFilmCount. It then calls count again whenever an observer on the cache directory reports
 * that file closed after writing or moved in. Signals are conflated, repeated counts are dropped
 * and all work runs on the IO dispatcher.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.os.FileObserver
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

const val FilmCatalogBodyLimit: Int = 8 * 1_024 * 1_024

/**
 * Gives lowercase hex with two digits per byte, so the result is always 64 characters and matches
 * catalogSha.
 */
fun filmCatalogSha(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun Context.tryOnFilmCatalogFile(): File = File(cacheDir, "tryon/films-catalog-v1.json")

fun observeTryOnFilmCount(context: Context): Flow<Int> = flow {
    val app = context.applicationContext
    val catalog = app.tryOnFilmCatalogFile()
    // The directory has to exist before the observer below is started on its path.
    val parent = checkNotNull(catalog.parentFile); parent.mkdirs()
    val scan = TryOnFilmCount(
        catalog,
        app.assets.open("tryon/Catalogs/films.json").use { it.readBytes() }
    )
    // Conflating keeps only the latest pending signal, so a burst of writes during a slow count
    // causes one recount.
    callbackFlow {
        val watcher = object : FileObserver(
            parent.path,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO
        ) {
            override fun onEvent(event: Int, path: String?) {
                // Event paths are relative to the watched directory, so other files in it are
                // ignored.
                if (path == catalog.name) trySend(Unit)
            }
        }
        // The extra send gives a first count at once, without waiting for a write.
        watcher.startWatching(); trySend(Unit)
        awaitClose { watcher.stopWatching() }
    }.conflate().collect { emit(scan.count()) }
}.distinctUntilChanged().flowOn(Dispatchers.IO)

private val filmHex = Regex("#[0-9A-F]{6}")

fun validateCatalogFilms(films: List<Film>) {
    require(films.isNotEmpty())
    val ids = HashSet<String>(); val paints = HashSet<Pair<String, String>>()
    films.forEach { film ->
        require(Regex("[a-z0-9][a-z0-9_-]{0,127}").matches(film.id) && ids.add(film.id))
        require(film.brand in validBrands && film.finish in validFinishes)
        require(
            film.code.isNotBlank() && film.name.isNotBlank()
                && film.collection?.isNotBlank() == true
        )
        require(film.material in setOf("TPU", "polyurethane") && film.isColoredPpf == true)
        require(film.colorAccuracy in setOf("official", "sampled", "estimated"))
        require(film.verification in setOf("official", "official-distributor", "secondary"))
        // Paint code key: unicode dashes unified, whitespace collapsed, "#" dropped from purely numeric codes
        val key = Normalizer.normalize(film.code, Normalizer.Form.NFKC)
            .trim().replace(Regex("[\u2010\u2011\u2012\u2013\u2014\u2015]"), "-").replace(Regex("\\s+"), " ")
            .uppercase(Locale.ROOT).replace(Regex("^#([0-9]+)$"), "$1")
        // For example, codes " #123 " and "123" under one brand both become key "123", so the
        // second is rejected.
        require(paints.add(film.brand to key))
        val swatches = listOfNotNull(film.hex, film.secondaryHex, film.tertiaryHex)
        // A primary hex is required, every swatch must be an uppercase #RRGGBB value, and no two
        // swatches may repeat.
        require(film.hex != null && swatches.all { filmHex.matches(it) }
            && swatches.distinct().size == swatches.size)
        require(film.tertiaryHex == null || film.secondaryHex != null)
        val source = checkNotNull(film.sourceUrl); val uri = URI(source)
        require(
            uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
        )
        require(film.sourceLabel?.isNotBlank() == true)
        val verifiedAt = checkNotNull(film.verifiedAt)
        // The pattern forces ISO form, and parse still throws on impossible dates such as
        // 2023-02-30.
        require(
            verifiedAt.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
                && LocalDate.parse(verifiedAt).year > 0
        )
    }
}

internal val catalogSha = Regex("[a-f0-9]{64}")
val filmCatalogEtag = Regex("\"[a-f0-9]{64}\"")
private val validBrands = setOf("IRISTEK", "UNIONDELTA", "VEGA", "WEMATEC", "STEK",
    "SUNMAX", "OVERSALL", "CARLAS", "PLATINUM", "ELOV", "FIRE PPF")
private val validFinishes = setOf(
    "gloss", "matte", "satin", "metallic", "pearl", "chameleon", "carbon", "other"
)
