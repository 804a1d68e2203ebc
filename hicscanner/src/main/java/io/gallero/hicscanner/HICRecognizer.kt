package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult

/**
 * The HICRecognizer allows you to recognize the fields of a health insurance card,
 * by passing in an image of that card.
 *
 * Health Insurance Card Recognizer.
 */
class HICRecognizer(tessDataPath: String, validationType: HealthInsuranceCardValidationType) {

    /**
     * Handle to the native recognizer; every native call receives it, so it must stay valid from
     * init until finalize.
     * Once finalize has run, reading it throws IllegalStateException.
     */
    private val nativePtr: Long
        get() = if (released) throw IllegalStateException("HICRecognizer was finalized") else field

    /** Set by finalize, so that the native recognizer is released only once. */
    private var released = false

    companion object {
        init {
            System.loadLibrary("hicscanner")
        }
    }

    /**
     * Native setup runs at construction, so every recognize call below uses an instance already
     * configured with this tessdata path and validation code; only the enum's Int code crosses
     * into native code.
     */
    init {
        // Creates the native recognizer from tessDataPath and the numeric validation code; the
        // returned handle is stored once and never reassigned.
        nativePtr = ctor(tessDataPath, validationType.code)
    }

    // hic recognizer interface

    /**
     * These external signatures must match the symbols exported by the native library exactly: a
     * renamed method or a changed parameter list fails at call time with UnsatisfiedLinkError, not
     * at compile time.
     */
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
     *
     * *Synchronous* Health Insurance Card recognition from image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        // Width, height and orientation are passed through unchanged; nothing here checks them
        // against the buffer size.
        recognize(nativePtr, nv21, width, height, orientation)

    /**
     * The Rect is passed as left, top, width and height, e.g. Rect(10, 20, 110, 220) becomes 10,
     * 20, 100, 200.
     *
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
    fun recognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        // The Rect is flattened to left, top, width, height rather than right and bottom, e.g.
        // Rect(100, 50, 400, 250) becomes 100, 50, 300, 200. Rect.width() is right minus left, so
        // an unsorted Rect yields a negative width, and nothing here clamps it to the image.
        recognizeInArea(nativePtr, nv21, width, height,
                areaRect.left, areaRect.top, areaRect.width(), areaRect.height(),
                orientation)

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
    fun recognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        // The JPEG's width and height are supplied by the caller, not read from the encoded data
        // here.
        recognizeJPEG(nativePtr, jpeg, width, height, orientation)

    /**
     * *Synchronous* Health Insurance Card recognition from Bitmap.
     *
     * @param image Bitmap
     * @param orientation Image orientation
     *
     * @return Recognition result
     */
    fun recognizeFromBitmap(image: Bitmap, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        recognizeBitmap(nativePtr, image, orientation)

    /**
     * Same arguments as recognizeFromNV21, but routed to the native detectAndRecognize entry
     * point.
     *
     * *Synchronous* Health Insurance Card detection + recognition from image in NV21 format.
     *
     * @param nv21 Image data encoded in NV21 format
     * @param width Image width in pixels
     * @param height Image height in pixels
     * @param orientation Image orientation
     *
     * @return Detection + recognition result
     */
    fun detectAndRecognizeFromNV21(nv21: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        // The detect-then-recognize native entry point, as opposed to recognizeFromNV21, which
        // calls the recognize-only one.
        detectAndRecognize(nativePtr, nv21, width, height, orientation)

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
    fun detectAndRecognizeInAreaFromNV21(nv21: ByteArray, width: Int, height: Int, areaRect: Rect, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        // Flattened the same way as recognizeInAreaFromNV21, so Rect(100, 50, 400, 250) becomes
        // 100, 50, 300, 200; a negative width or height is passed on as is.
        detectAndRecognizeInArea(nativePtr, nv21, width, height,
                areaRect.left, areaRect.top, areaRect.width(), areaRect.height(),
                orientation)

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
    fun detectAndRecognizeFromJPEG(jpeg: ByteArray, width: Int, height: Int, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognizeJPEG(nativePtr, jpeg, width, height, orientation)

    /**
     * *Synchronous* Health Insurance Card detection + recognition from Bitmap.
     *
     * @param image Bitmap
     * @param orientation Image orientation
     *
     * @return Detection + recognition result
     */
    fun detectAndRecognizeFromBitmap(image: Bitmap, orientation: Int):
            HealthInsuranceCardRecognitionResult? =
        detectAndRecognizeBitmap(nativePtr, image, orientation)

    /**
     * Releases the native recognizer created in init; nativePtr must not be used once this has
     * run.
     * Calling it again does nothing.
     */
    fun finalize() {
        if (!released) dtor(nativePtr)
        released = true
    }
}
