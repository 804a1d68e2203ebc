package io.gallero.hicscanner.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Represents typed, recognized and, optionally, validated health insurance card field.
 */
@Parcelize
data class HealthInsuranceCardField internal constructor(
    @JvmField val type: HealthInsuranceCardFieldType,
    @JvmField val value: String,
    @JvmField val confidence: Double
) : Parcelable {
    /**
     * Kotlin code never calls this Int-typed constructor, hence the suppression; it turns the
     * numeric type code into an enum value.
     *
     * Accepts the raw Int type code and maps it through the companion, e.g. type 6 becomes
     * CARD_NUMBER.
     */
    @Suppress("unused")
    internal constructor(type: Int, value: String, confidence: Double)
            : this(healthInsuranceCardFieldTypeFromInt(type), value, confidence)

    companion object {
        /** Maps the native field type code to its enum; unknown codes fall back to SURNAME. */
        @JvmStatic
        private fun healthInsuranceCardFieldTypeFromInt(value: Int) =
            when (value) {
                // Codes 0 to 7 map in order; any other code falls back to SURNAME.
                // The mapping is by literal code, not enum ordinal, so reordering the enum
                // does not shift these values.
                0 -> HealthInsuranceCardFieldType.SURNAME
                1 -> HealthInsuranceCardFieldType.GIVEN_NAME
                2 -> HealthInsuranceCardFieldType.DATE_OF_BIRTH
                3 -> HealthInsuranceCardFieldType.PERSONAL_IDENTIFICATION_NUMBER
                4 -> HealthInsuranceCardFieldType.INSTITUTION_NUMBER
                5 -> HealthInsuranceCardFieldType.INSTITUTION_NAME
                6 -> HealthInsuranceCardFieldType.CARD_NUMBER
                7 -> HealthInsuranceCardFieldType.CARD_EXPIRATION_DATE
                else -> HealthInsuranceCardFieldType.SURNAME
            }
    }
}
