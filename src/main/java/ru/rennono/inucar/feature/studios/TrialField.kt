/*
 * Trial form fields, each paired with an integer limit; Consent's limit is zero.
 */
package ru.rennono.inucar.feature.studios

enum class TrialField(val limit: Int) {
    StudioName(120),
    City(80),
    Name(80),
    Contact(64),
    Email(120),
    Consent(0)
}
