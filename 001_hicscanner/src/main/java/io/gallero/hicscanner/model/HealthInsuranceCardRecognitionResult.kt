package io.gallero.hicscanner.model

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Suppress("unused")
@Parcelize
data class HealthInsuranceCardRecognitionResult(
    @JvmField val fields: List<HealthInsuranceCardField>,
    @JvmField val status: HealthInsuranceCardDetectionStatus
) : Parcelable {

    // is set after construction
    @IgnoredOnParcel
    var debugImage: Bitmap? = null

    // for native construction
    constructor(
        fields: List<HealthInsuranceCardField>,
        status: Int,
        debugImage: Bitmap?
    ) : this(fields, healthInsuranceCardDetectionStatusFromInt(status)) {
        // debugImage is ignored when parceling, so a copy restored from a Parcel always has it
        // null.
        this.debugImage = debugImage
    }

    companion object {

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
