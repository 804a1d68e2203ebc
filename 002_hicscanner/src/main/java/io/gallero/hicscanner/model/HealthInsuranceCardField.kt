package io.gallero.hicscanner.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Represents typed, recognized and, optionally, validated health insurance card field.
 */
@Parcelize
data class HealthInsuranceCardField(
        @JvmField val type: HealthInsuranceCardFieldType,
        @JvmField val value: String,
        @JvmField val confidence: Double) : Parcelable {

    /**
     * Accepts the raw Int type code and maps it through the companion, e.g. type 6 becomes
     * CARD_NUMBER.
     */
    constructor(type: Int, value: String, confidence: Double) : this(
            type = healthInsuranceCardFieldTypeFromInt(type),
            value = value,
            confidence = confidence)

    companion object {
        /** Maps the native field type code to its enum; unknown codes fall back to SURNAME. */
        @JvmStatic
        private fun healthInsuranceCardFieldTypeFromInt(value: Int): HealthInsuranceCardFieldType =
                when (value) {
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
