package ru.rennono.inucar.feature.tryon

/**
 * Группа опций: зона [zone], вид [kind] и опции [items]. [transmission] — необязательный
 * диапазон `min..max`; `null`, если диапазона нет.
 */
data class OpticalGroup(
  val zone: Int,
  val kind: Int,
  val items: List<CatalogOption>,
  val transmission: Pair<Int, Int>? = null,
)
