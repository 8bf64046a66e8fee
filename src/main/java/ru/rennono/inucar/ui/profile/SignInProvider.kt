package ru.rennono.inucar.ui.profile

/** Provider identifiers returned by the identity API. */
enum class SignInProvider(val apiValue: String?) {
    Email("email"),
    Telegram("telegram"),
    Apple("apple"),
    Unknown(null);

    companion object {
        /**
         * Null matches Unknown's null apiValue; any unrecognised string also falls back to
         * Unknown.
         */
        fun fromApi(value: String?): SignInProvider =
            entries.firstOrNull { it.apiValue == value } ?: Unknown
    }
}
