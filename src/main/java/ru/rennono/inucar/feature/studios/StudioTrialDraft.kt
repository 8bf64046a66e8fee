/*
 * Holds the trial-request form as an immutable draft. withText replaces one text field, cut to
 * that field's limit. validate maps each failing field to an error string resource, and payload
 * builds a StudioTrialPayload. Both validate and payload trim and bound text the same way, so a
 * draft that validates sends the text that was checked.
 */
package ru.rennono.inucar.feature.studios

import ru.rennono.inucar.R

data class StudioTrialDraft(
    val studioName: String = "",
    val city: String = "",
    val name: String = "",
    val contact: String = "",
    val email: String = "",
    val tariff: StudioTariff = StudioTariff.Unknown,
    val consent: Boolean = false,
) {
    /**
     * An empty map means every rule passed; city and tariff are never checked.
     */
    fun validate(): Map<TrialField, Int> = buildMap {
        if (studioName.trim().serverTextPrefix(TrialField.StudioName.limit).isBlank()) {
            put(TrialField.StudioName, R.string.studios_trial_error_studio)
        }
        if (name.trim().serverTextPrefix(TrialField.Name.limit).isBlank()) {
            put(TrialField.Name, R.string.studios_trial_error_name)
        }
        // Contact is bounded but not trimmed, and parseTrialContact alone decides between Empty,
        // Invalid and a parsed Value.
        when (contact.codePointPrefix(TrialField.Contact.limit).parseTrialContact()) {
            TrialContact.Empty -> put(TrialField.Contact, R.string.studios_trial_error_contact_required)
            TrialContact.Invalid -> put(TrialField.Contact, R.string.studios_trial_error_contact)
            is TrialContact.Value -> Unit
        }
        // Email is optional: only a non-empty value is checked.
        val emailValue = email.trim().codePointPrefix(TrialField.Email.limit)
        if (emailValue.isNotEmpty() && !trialEmail.matches(emailValue)) {
            put(TrialField.Email, R.string.studios_trial_error_email)
        }
        if (!consent) put(TrialField.Consent, R.string.studios_trial_error_consent)
    }

    fun payload(comment: String): StudioTrialPayload? {
        // Returns null only when the contact does not parse to a Value; consent and the other
        // fields are left to validate.
        val value = contact.codePointPrefix(TrialField.Contact.limit).parseTrialContact() as? TrialContact.Value ?: return null
        return StudioTrialPayload(
            studioName = studioName.trim().serverTextPrefix(TrialField.StudioName.limit),
            city = city.trim().serverTextPrefix(TrialField.City.limit),
            name = name.trim().serverTextPrefix(TrialField.Name.limit),
            phone = value.phone,
            telegram = value.telegram,
            email = email.trim().codePointPrefix(TrialField.Email.limit),
            tariff = tariff,
            comment = comment,
            website = "",
        )
    }

    fun withText(field: TrialField, text: String): StudioTrialDraft {
        // Text is bounded but not trimmed, so spaces typed mid-edit are kept until validate or
        // payload trims them.
        val bounded = text.codePointPrefix(field.limit)
        return when (field) {
            TrialField.StudioName -> copy(studioName = bounded)
            TrialField.City -> copy(city = bounded)
            TrialField.Name -> copy(name = bounded)
            TrialField.Contact -> copy(contact = bounded)
            TrialField.Email -> copy(email = bounded)
            // Consent is a Boolean, so text input leaves the draft unchanged.
            TrialField.Consent -> this
        }
    }
}
