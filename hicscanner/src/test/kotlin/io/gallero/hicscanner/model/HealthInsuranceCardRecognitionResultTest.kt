/*
 * Checks how HealthInsuranceCardRecognitionResult turns native integer codes into field types and
 * a status, and that it survives a Parcel round trip without its debug image. Field codes 0 to 8
 * carry confidences 0.0 to 0.8, and one 2x2 Bitmap serves as the debug image.
 */
package io.gallero.hicscanner.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthInsuranceCardRecognitionResultTest {

    @Test
    fun nativeCodesMapToEnumsAndTheResultSurvivesAParcel() {
        val fields = (0..8).map { HealthInsuranceCardField(it, "value $it", it / 10.0) }
        val result = HealthInsuranceCardRecognitionResult(
            fields, 2, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))

        // Code 8 is past the last field type; it is expected to come back as SURNAME.
        assertEquals(
            HealthInsuranceCardFieldType.values().toList() + HealthInsuranceCardFieldType.SURNAME,
            result.fields.map { it.type })
        assertEquals(HealthInsuranceCardDetectionStatus.FAILED_VALIDATION, result.status)
        assertEquals(HealthInsuranceCardDetectionStatus.SUCCESS,
            HealthInsuranceCardRecognitionResult(fields, 0, null).status)
        assertEquals(HealthInsuranceCardDetectionStatus.FAILED_DETECTION,
            HealthInsuranceCardRecognitionResult(fields, 1, null).status)
        // Status 7 lies outside 0 to 2 and is expected to fall back to FAILED_DETECTION.
        assertEquals(HealthInsuranceCardDetectionStatus.FAILED_DETECTION,
            HealthInsuranceCardRecognitionResult(fields, 7, null).status)
        assertNotNull(result.debugImage)

        val parcel = Parcel.obtain()
        result.writeToParcel(parcel, 0)
        // Rewinding to position 0 lets the creator read the bytes just written.
        parcel.setDataPosition(0)
        // The creator is read from the static CREATOR field that Parcelable requires.
        @Suppress("UNCHECKED_CAST")
        val creator = HealthInsuranceCardRecognitionResult::class.java.getField("CREATOR")
            .get(null) as Parcelable.Creator<HealthInsuranceCardRecognitionResult>
        val restored = creator.createFromParcel(parcel)
        parcel.recycle()

        // The restored result has no debug image yet still equals the original, so equality must
        // not count it.
        assertEquals(result, restored)
        assertNull(restored.debugImage)
    }
}
