/*
 * Serializable tariff enum whose constants are written and read under the lowercase names in their
 * SerialName annotations. Each constant holds string resource ids for its title, its audience and
 * its feature lines, plus a try-on count.
 */
package ru.rennono.inucar.feature.studios

import androidx.annotation.StringRes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.rennono.inucar.R

/**
 * audience and tryons default to 0 and features defaults to an empty array, so a constant that
 * passes only a title gets no audience id, zero try-ons and no features.
 */
@Serializable
enum class StudioTariff(
    @StringRes val title: Int,
    @StringRes val audience: Int = 0,
    val tryons: Int = 0,
    val features: IntArray = intArrayOf(),
) {
    /**
     * Lite has 25 try-ons and six feature strings.
     */
    @SerialName("lite")
    Lite(
        title = R.string.studios_tariff_lite,
        audience = R.string.studios_tariff_lite_audience,
        tryons = 25,
        features = intArrayOf(
            R.string.studios_tariff_lite_feature_1,
            R.string.studios_tariff_lite_feature_2,
            R.string.studios_tariff_lite_feature_3,
            R.string.studios_tariff_lite_feature_4,
            R.string.studios_tariff_lite_feature_5,
            R.string.studios_tariff_lite_feature_6,
        ),
    ),
    /**
     * Standard doubles Lite's try-ons to 50 and lists eight feature strings.
     */
    @SerialName("standard")
    Standard(
        title = R.string.studios_tariff_standard,
        audience = R.string.studios_tariff_standard_audience,
        tryons = 50,
        features = intArrayOf(
            R.string.studios_tariff_standard_feature_1,
            R.string.studios_tariff_standard_feature_2,
            R.string.studios_tariff_standard_feature_3,
            R.string.studios_tariff_standard_feature_4,
            R.string.studios_tariff_standard_feature_5,
            R.string.studios_tariff_standard_feature_6,
            R.string.studios_tariff_standard_feature_7,
            R.string.studios_tariff_standard_feature_8,
        ),
    ),
    /**
     * Max has the highest try-on count, 100, with six feature strings.
     */
    @SerialName("max")
    Max(
        title = R.string.studios_tariff_max,
        audience = R.string.studios_tariff_max_audience,
        tryons = 100,
        features = intArrayOf(
            R.string.studios_tariff_max_feature_1,
            R.string.studios_tariff_max_feature_2,
            R.string.studios_tariff_max_feature_3,
            R.string.studios_tariff_max_feature_4,
            R.string.studios_tariff_max_feature_5,
            R.string.studios_tariff_max_feature_6,
        ),
    ),
    /**
     * Unknown passes only a title, so all its other fields take the constructor defaults.
     */
    @SerialName("unknown") Unknown(R.string.studios_tariff_unknown);

    companion object {
        /**
         * plans holds the three tiers in ascending try-on order (25, 50, 100) and leaves Unknown
         * out, unlike entries.
         */
        val plans = listOf(Lite, Standard, Max)
    }
}
