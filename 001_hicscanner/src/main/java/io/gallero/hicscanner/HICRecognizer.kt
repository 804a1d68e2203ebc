package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult

/**
 * The HICRecognizer allows you to recognize the fields of a health insurance card,
 * by passing in an image of that card.
 */
class HICRecognizer(tessDataPath: String, validationType: HealthInsuranceCardValidationType) {

    /**
     * Handle to the native recognizer; every native call receives it, so it must stay valid from
     * init until finalize.
     */
    private val nativePtr: Long

    init {
        // Creates the native recognizer from tessDataPath and the numeric validation code; the
        // returned handle is stored once and never reassigned.
        nativePtr = ctor(tessDataPath, validationType.code)
    }

    // hic recognizer interface

    private external fun ctor(tessDataPath: String, validationTypeCode: Int): Long

    private external fun dtor(nativePtr: Long)

    /**
     * Native overload taking the handle; the public setValidationType below resolves to it by its
     * parameter list.
     */
    private external fun setValidationType(nativePtr: Long, validationTypeCode: Int)

    private external fun recognize(
        nativePtr: Long,
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun recognizeInArea(
            nativePtr: Long,
            nv21: ByteArray,
            width: Int,
            height: Int,
            areaLeft: Int,
            areaTop: Int,
            areaWidth: Int,
            areaHeight: Int,
            orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun recognizeJPEG(
        nativePtr: Long,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun recognizeBitmap(
        nativePtr: Long,
        image: Bitmap,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun detectAndRecognize(
        nativePtr: Long,
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun detectAndRecognizeInArea(
            nativePtr: Long,
            nv21: ByteArray,
            width: Int,
            height: Int,
            areaLeft: Int,
            areaTop: Int,
            areaWidth: Int,
            areaHeight: Int,
            orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun detectAndRecognizeJPEG(
        nativePtr: Long,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    private external fun detectAndRecognizeBitmap(
        nativePtr: Long,
        image: Bitmap,
        orientation: Int
    ): HealthInsuranceCardRecognitionResult?

    // end of hic recognizer interface

    fun setValidationType(validationType: HealthInsuranceCardValidationType) =
        setValidationType(nativePtr, validationType.code)

    /**
     * Forwards the NV21 frame with its width, height and orientation unchanged; a null result from
     * native code is returned as is.
     */
    fun recognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        recognize(nativePtr, nv21, width, height, orientation)

    /**
     * The Rect is passed as left, top, width and height, e.g. Rect(10, 20, 110, 220) becomes 10,
     * 20, 100, 200.
     */
    fun recognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        recognizeInArea(nativePtr, nv21, width, height,
                areaRect.left, areaRect.top, areaRect.width(), areaRect.height(),
                orientation)

    fun recognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        recognizeJPEG(nativePtr, jpeg, width, height, orientation)

    fun recognizeFromBitmap(image: Bitmap, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        recognizeBitmap(nativePtr, image, orientation)

    /**
     * Same arguments as recognizeFromNV21, but routed to the native detectAndRecognize entry
     * point.
     */
    fun detectAndRecognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognize(nativePtr, nv21, width, height, orientation)

    fun detectAndRecognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognizeInArea(nativePtr, nv21, width, height,
                areaRect.left, areaRect.top, areaRect.width(), areaRect.height(),
                orientation)

    fun detectAndRecognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognizeJPEG(nativePtr, jpeg, width, height, orientation)

    fun detectAndRecognizeFromBitmap(image: Bitmap, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognizeBitmap(nativePtr, image, orientation)

    /**
     * Releases the native recognizer created in init; nativePtr must not be used once this has
     * run.
     */
    fun finalize() = dtor(nativePtr)
}
