package io.gallero.hicscanner.model

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Represents health insurance card recognition result,
 * which contains list of recognized fields
 * and detection status.
 */
@Suppress("unused")
@Parcelize
data class HealthInsuranceCardRecognitionResult(
    @JvmField val fields: List<HealthInsuranceCardField>,
    @JvmField val status: HealthInsuranceCardDetectionStatus
) : Parcelable {

    // is set after construction
    /** Debug image; not written to the parcel. */
    @IgnoredOnParcel
    var debugImage: Bitmap? = null

    // for native construction
    /**
     * Accepts the raw Int status and the debug image, mapping the status through the companion,
     * e.g. status 2 becomes FAILED_VALIDATION.
     */
    constructor(
        fields: List<HealthInsuranceCardField>,
        status: Int,
        debugImage: Bitmap?
    ) : this(fields, healthInsuranceCardDetectionStatusFromInt(status)) {
        // Set in the body because debugImage is not a primary-constructor property; being ignored
        // on parcel, it comes back null after unparceling, and equals and hashCode skip it.
        // debugImage is ignored when parceling, so a copy restored from a Parcel always has it
        // null.
        this.debugImage = debugImage
    }

    companion object {

        /** Maps the native status code to its enum; unknown codes count as failed detection. */
        @JvmStatic
        private fun healthInsuranceCardDetectionStatusFromInt(value: Int) =
            when (value) {
                // Codes 0 to 2 map in order; any other code is treated as FAILED_DETECTION.
                0 -> HealthInsuranceCardDetectionStatus.SUCCESS
                1 -> HealthInsuranceCardDetectionStatus.FAILED_DETECTION
                2 -> HealthInsuranceCardDetectionStatus.FAILED_VALIDATION
                else -> HealthInsuranceCardDetectionStatus.FAILED_DETECTION
            }
    }
}
