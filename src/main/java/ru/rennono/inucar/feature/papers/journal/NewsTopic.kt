/*
 * Fixed set of news topics, each paired with a string key.
 */
package ru.rennono.inucar.feature.papers.journal

enum class NewsTopic(val key: String) {
    NewModels("newModels"),
    Money("money"),
    Rules("rules"),
    Experience("experience")
}
