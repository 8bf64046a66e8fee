package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Одна зона маски — цвет [rgb] и набор мазков и эллипсов этой зоны.
 */
@Serializable
data class MaskZone(
  val rgb: Int = 0x393C40,
  val strokes: List<MaskStroke> = emptyList(),
  /** Выбранный материал (id); null = не задан. */
  val materialId: String? = null,
  /** Стиль строчки (см. [InteriorStitch]). */
  val stitch: InteriorStitch = InteriorStitch.None,
  /** Эллипсы зоны. */
  val ellipses: List<MaskEllipse> = emptyList(),
) {
  /** Есть ли в зоне хотя бы один незащищённый мазок или эллипс. */
  val hasPaint: Boolean get() = strokes.any { !it.protected } || ellipses.any { !it.protected }
}
