/*
 * Lists coverage kinds, each with a string key, a default duration in months and a string resource
 * title.
 */
package ru.rennono.inucar.feature.notifications

import androidx.annotation.StringRes
import ru.rennono.inucar.R

enum class CoverageKind(val key: String, val defaultMonths: Long, @StringRes val title: Int) {
  CeramicBody("ceramicBody", 12, R.string.profil_coverage_ceramic_body),
  CeramicGlass("ceramicGlass", 6, R.string.profil_coverage_ceramic_glass),
  CeramicWheels("ceramicWheels", 12, R.string.profil_coverage_ceramic_wheels),
  /**
   * PaintFilm defaults to 60 months, which is five years, while glass and leather care default to
   * only 6.
   */
  PaintFilm("paintFilm", 60, R.string.profil_coverage_paint_film),
  ColorFilm("colorFilm", 36, R.string.profil_coverage_color_film),
  Tint("tint", 84, R.string.profil_coverage_tint),
  GlassArmor("glassArmor", 12, R.string.profil_coverage_glass_armor),
  LeatherCare("leatherCare", 6, R.string.profil_coverage_leather_care),
}
