/*
 * Holds a signature draft (typed name, consent flag and drawn strokes) and produces a cleaned name
 * only when all signing conditions hold.
 */
package ru.rennono.inucar.feature.account

import kotlin.text.Regex

data class ClientSignatureDraft(
  val name: String = "",
  val accepted: Boolean = false,
  val strokes: List<List<SignaturePoint>> = emptyList(),
  val padWidthDp: Float = 0f,
) {
  /**
   * Null unless consent is given, strokes exist, the stroke width is enough, and the cleaned name
   * is nonblank with a letter.
   */
  val validName: String?
    get() {
      if (!accepted) return null
      val points = strokes.flatten()
      if (points.isEmpty()) return null
      // The strokes must span at least 40 dp horizontally to count as a signature.
      val sign = !((points.maxOf { it.x } - points.minOf { it.x }) * padWidthDp < 40f)
      val output = Regex("[\\p{Cc}\\p{Zl}\\p{Zp}]").replace(name, " ")
      // Format, surrogate, private-use and unassigned characters are dropped entirely.
      val withoutUnsafeLayoutCharacters = Regex("[\\p{Cf}\\p{Cs}\\p{Co}\\p{Cn}]").replace(output, "")
      val trimmed = Regex("[\\s\\p{Z}]+").replace(withoutUnsafeLayoutCharacters, " ").trim()
      return trimmed.takeIf {
        // The limit counts code points, not UTF-16 units, so 80 emoji pass even though the string
        // length is 160.
        sign && it.codePointCount(0, it.length) <= 80 && it.codePoints().anyMatch(Character::isLetter)
      }
    }
}
