package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult

/**
 * Health Insurance Card Recognizer.
 */
class HICRecognizer(tessDataPath: String, validationType: HealthInsuranceCardValidationType) {

    /**
     * Native setup runs at construction, so every recognize call below uses an instance already
     * configured with this tessdata path and validation code; only the enum's Int code crosses
     * into native code.
     */
    init {
        ctor(tessDataPath, validationType.code)
    }

    /**
     * These external signatures must match the symbols exported by the native library exactly: a
     * renamed method or a changed parameter list fails at call time with UnsatisfiedLinkError, not
     * at compile time.
     */
    private external fun ctor(tessDataPath: String, validationTypeCode: Int)
    private external fun recognize(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun recognizeInArea(nv21: ByteArray, width: Int, height: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun recognizeJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun recognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun detectAndRecognize(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun detectAndRecognizeInArea(nv21: ByteArray, width: Int, height: Int, areaLeft: Int, areaTop: Int, areaWidth: Int, areaHeight: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun detectAndRecognizeJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult
    private external fun detectAndRecognizeBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult

    /**
     * *Synchronous* Health Insurance Card recognition from image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // Width, height and orientation are passed through unchanged; nothing here checks them
        // against the buffer size.
        return recognize(nv21, width, height, orientation)
    }

    /**
     * *Synchronous* Health Insurance Card recognition in specified rectangle area of the image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param areaRect Area to recognize in
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // The Rect is flattened to left, top, width, height rather than right and bottom, e.g.
        // Rect(100, 50, 400, 250) becomes 100, 50, 300, 200. Rect.width() is right minus left, so
        // an unsorted Rect yields a negative width, and nothing here clamps it to the image.
        return recognizeInArea(nv21, width, height, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), orientation)
    }

    /**
     * *Synchronous* Health Insurance Card recognition from image in JPEG format.
     *
     * @param jpeg Image data encoded in JPEG format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // The JPEG's width and height are supplied by the caller, not read from the encoded data
        // here.
        return recognizeJPEG(jpeg, width, height, orientation)
    }

    /**
     * *Synchronous* Health Insurance Card recognition from Bitmap.
     *
     * @param image Bitmap
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeFromBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return recognizeBitmap(image, orientation)
    }

    /**
     * *Synchronous* Health Insurance Card detection + recognition from image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     * @return Detection + recognition result
     */
    fun detectAndRecognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // The detect-then-recognize native entry point, as opposed to recognizeFromNV21, which
        // calls the recognize-only one.
        return detectAndRecognize(nv21, width, height, orientation)
    }

    /**
     * *Synchronous* Health Insurance Card detection + recognition in specified rectangle area of the image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param areaRect Area to find and recognize in
     * @param orientation Image orientation
     *
     * @return Detection + recognition result
     */
    fun detectAndRecognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int): HealthInsuranceCardRecognitionResult? {
        // Flattened the same way as recognizeInAreaFromNV21, so Rect(100, 50, 400, 250) becomes
        // 100, 50, 300, 200; a negative width or height is passed on as is.
        return detectAndRecognizeInArea(nv21, width, height, areaRect.left, areaRect.top, areaRect.width(), areaRect.height(), orientation)
    }

    /**
     * *Synchronous* Health Insurance Card detection + recognition from image in JPEG format.
     *
     * @param jpeg Image data encoded in JPEG format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     *  @return Detection + recognition result
     */
    fun detectAndRecognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return detectAndRecognizeJPEG(jpeg, width, height, orientation)
    }

    /**
     * *Synchronous* Health Insurance Card detection + recognition from Bitmap.
     *
     * @param image Bitmap
     * @param orientation Image orientation
     *
     * @return Detection + recognition result
     */
    fun detectAndRecognizeFromBitmap(image: Bitmap, orientation: Int): HealthInsuranceCardRecognitionResult? {
        return detectAndRecognizeBitmap(image, orientation)
    }
}
