package ru.rennono.inucar.feature.europrotocol

/**
 * Роль участника на бланке: водитель A и водитель B. [wire] — строковое значение роли.
 */
enum class EuroRole(val wire: String) {
    /**
     * Wire values are lowercase strings, not the constant names.
     */
    A("a"),
    B("b"),
}
