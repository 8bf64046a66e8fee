package ru.rennono.inucar.feature.studiowork

/** Тип содержимого по умолчанию для [LazyGridScope.items]: `null` для любого элемента. */
internal val NullItemKey: (StudioOrder) -> Any? = { null }
