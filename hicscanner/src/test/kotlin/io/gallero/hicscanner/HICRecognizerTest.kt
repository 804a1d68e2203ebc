/*
 * Runs HICRecognizer end to end on a synthetic grey card, fed as NV21 frames, JPEG bytes and
 * Bitmaps, whole, cropped to an area, turned, or found inside a larger dark frame. Each test
 * builds its input from the shared card pixels with helpers that frame, turn, swap or blank parts
 * of the image, then checks the status and ordered fields through assertCard. EHIC validation is
 * tested by damaging single text lines, which start at row 40, are 60 rows tall and lie 65 rows
 * apart. A finalized recognizer must refuse further calls.
 */
package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus.*
import io.gallero.hicscanner.model.HealthInsuranceCardFieldType.*
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * Robolectric supplies the Android Bitmap and Rect classes, so these tests run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HICRecognizerTest {

    /** A grey image: one value from 0 to 255 a pixel, row by row. */
    class Grey(val width: Int, val height: Int, val pixels: IntArray = IntArray(width * height))

    /**
     * Tesseract's data folder on the test machine; the last test shows the constructor rejects a
     * folder lacking eng.traineddata.
     */
    private val tessData = "/usr/share/tesseract-ocr/5/tessdata"

    // card.png: a white 856x540 card, lines "3. NOVAK" to "9. 31/12/2030", 65 pixels apart
    private val card = ImageIO.read(javaClass.getResource("/card.png")).let { image ->
        Grey(image.width, image.height).also {
            // Band 0 of the raster fills pixels row by row, giving each pixel its first channel's
            // 0 to 255 value.
            image.raster.getSamples(0, 0, it.width, it.height, 0, it.pixels)
        }
    }

    /**
     * Expected fields in field-type order; assertCard compares the whole ordered list, so an
     * extra, missing or reordered field fails.
     */
    private val cardFields = listOf(
        SURNAME to "NOVAK", GIVEN_NAME to "JAN PETR", DATE_OF_BIRTH to "01/02/1980",
        PERSONAL_IDENTIFICATION_NUMBER to "8002011234", INSTITUTION_NUMBER to "2111",
        INSTITUTION_NAME to "VZP", CARD_NUMBER to "80203000010000012345",
        CARD_EXPIRATION_DATE to "31/12/2030")

    /**
     * NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane; grey
     * values fill the luma and 128, neutral chroma, fills the rest, so the frame decodes as grey.
     * For 856x540 that is 462,240 luma bytes out of 693,360. Values above 127 turn negative
     * through toByte but keep their bit pattern.
     */
    private fun nv21(image: Grey) = ByteArray(image.width * image.height * 3 / 2) { i ->
        (if (i < image.pixels.size) image.pixels[i] else 128).toByte()
    }

    /**
     * JPEG encoding is lossy, so the recognizer sees slightly changed pixels here yet must read
     * the same fields.
     */
    private fun jpeg(image: Grey): ByteArray {
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        rgb.setRGB(0, 0, image.width, image.height, argb(image), 0, image.width)
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    /**
     * The Bitmap is filled row by row from the same opaque grey pixels used for the JPEG.
     */
    private fun bitmap(image: Grey) =
        Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).apply {
            setPixels(argb(image), 0, image.width, 0, 0, image.width, image.height)
        }

    /**
     * Copies each grey value into red, green and blue under full alpha: 200 becomes 0xffc8c8c8.
     */
    private fun argb(image: Grey) = IntArray(image.pixels.size) {
        val value = image.pixels[it]
        (0xff shl 24) or (value shl 16) or (value shl 8) or value
    }

    /** [image] drawn at (left, top) on a dark frame. */
    private fun framed(image: Grey, width: Int, height: Int, left: Int, top: Int) =
        Grey(width, height, IntArray(width * height) { 40 }).also { frame ->
            for (y in 0 until image.height) {
                // Each source row lands at column left of row top + y; rows are copied by flat
                // offset, so the image must fit inside the frame.
                System.arraycopy(image.pixels, y * image.width, frame.pixels,
                    (top + y) * width + left, image.width)
            }
        }

    /** The image turned a quarter counter-clockwise: a turn of 90 degrees makes it upright. */
    private fun turnedLeft(image: Grey) = Grey(image.height, image.width).also { turned ->
        for (y in 0 until image.height) for (x in 0 until image.width) {
            // Pixel (x, y) moves to row width - 1 - x, column y: on the 856x540 card the top-right
            // pixel (855, 0) becomes the new top-left, and the result is 540 wide and 856 tall.
            turned.pixels[(image.width - 1 - x) * image.height + y] = image.pixels[y * image.width + x]
        }
    }

    /** A copy of the card with the columns [left, right) of two text lines swapped. */
    private fun swapped(firstLine: Int, secondLine: Int, left: Int, right: Int) =
        Grey(card.width, card.height, card.pixels.copyOf()).also {
            for (y in 0 until 60) for (x in left until right) {
                val first = (40 + 65 * firstLine + y) * card.width + x
                val second = (40 + 65 * secondLine + y) * card.width + x
                it.pixels[first] = card.pixels[second]
                it.pixels[second] = card.pixels[first]
            }
        }

    /**
     * Fails with a NullPointerException on a null result; every confidence must lie above 0.5 and
     * at most 1.0.
     */
    private fun assertCard(result: HealthInsuranceCardRecognitionResult?) {
        assertEquals(SUCCESS, result!!.status)
        assertEquals(cardFields, result.fields.map { it.type to it.value })
        assertTrue(result.fields.all { it.confidence > 0.5 && it.confidence <= 1.0 })
    }

    @Test
    fun readsACardFromAnNV21FrameAndFromAnAreaTurnedUpright() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        val whole = recognizer.recognizeFromNV21(nv21(card), card.width, card.height, 0)
        assertCard(whole)
        // The debug image is as wide as the 856-pixel input card.
        assertEquals(card.width, whole!!.debugImage!!.width)

        // The turned card, 540 wide and 856 tall, sits at (80, 70); the area matches it exactly,
        // and rotation 90 must restore an 856x540 debug image.
        val frame = framed(turnedLeft(card), 700, 1000, 80, 70)
        val area = recognizer.recognizeInAreaFromNV21(nv21(frame), frame.width, frame.height,
            Rect(80, 70, 80 + card.height, 70 + card.width), 90)
        assertCard(area)
        assertEquals(card.width, area!!.debugImage!!.width)
        assertEquals(card.height, area.debugImage!!.height)
    }

    @Test
    fun readsACardFromJPEG() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        assertCard(recognizer.recognizeFromJPEG(jpeg(card), card.width, card.height, 0))
    }

    @Test
    fun readsACardFromABitmap() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        val result = recognizer.recognizeFromBitmap(bitmap(card), 0)
        assertCard(result)
        // Pixel (10, 10) is on the white margin above the text, so the debug image must be opaque
        // white there; 0xffffffff is a Long literal, hence toInt.
        assertEquals(0xffffffff.toInt(), result!!.debugImage!!.getPixel(10, 10))
    }

    @Test
    fun detectsAndReadsACardInALargerFrame() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        // The card covers columns 250 to 1105 and rows 180 to 719 of a dark 1300x900 frame;
        // detection must crop it back to exactly 856x540.
        val frame = framed(card, 1300, 900, 250, 180)
        val fromNV21 = recognizer.detectAndRecognizeFromNV21(nv21(frame), frame.width, frame.height, 0)
        assertCard(fromNV21)
        assertEquals(card.width, fromNV21!!.debugImage!!.width)
        assertEquals(card.height, fromNV21.debugImage!!.height)
        // The area from (200, 100) to (1300, 900) holds the whole card with dark border on its
        // left and top.
        assertCard(recognizer.detectAndRecognizeInAreaFromNV21(nv21(frame), frame.width,
            frame.height, Rect(200, 100, 1300, 900), 0))
        assertCard(recognizer.detectAndRecognizeFromJPEG(jpeg(frame), frame.width, frame.height, 0))
        assertCard(recognizer.detectAndRecognizeFromBitmap(bitmap(frame), 0))
    }

    @Test
    fun setValidationTypeSwitchesBetweenNoneAndEhic() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        val topLines = Rect(0, 0, card.width, 290)
        val partial = recognizer.recognizeInAreaFromNV21(nv21(card), card.width, card.height, topLines, 0)
        // EHIC fails the partial card yet still reports the fields it read.
        assertEquals(FAILED_VALIDATION, partial!!.status)
        assertEquals(cardFields.take(4), partial.fields.map { it.type to it.value })

        // Switching the same recognizer to NONE changes only the status: the identical fields now
        // succeed.
        recognizer.setValidationType(HealthInsuranceCardValidationType.NONE)
        val unvalidated = recognizer.recognizeInAreaFromNV21(nv21(card), card.width, card.height, topLines, 0)
        assertEquals(SUCCESS, unvalidated!!.status)
        assertEquals(partial.fields, unvalidated.fields)
    }

    @Test
    fun ehicRejectsImpossibleOrMisorderedDatesAndShortCardNumbers() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.EHIC)
        // "5. 31/02/1980" and "9. 01/12/2030": the days swapped
        val dayOfBirth = recognizer.recognizeFromBitmap(bitmap(swapped(2, 6, 80, 126)), 0)!!
        assertEquals("31/02/1980", dayOfBirth.fields.single { it.type == DATE_OF_BIRTH }.value)
        assertEquals(FAILED_VALIDATION, dayOfBirth.status)
        // "5. 31/12/2030" and "9. 01/02/1980": the card expires before its holder's birth
        val outOfOrder = recognizer.recognizeFromBitmap(bitmap(swapped(2, 6, 80, card.width)), 0)!!
        // Each date is valid alone, but expiry 01/02/1980 now precedes birth 31/12/2030.
        assertEquals("01/02/1980", outOfOrder.fields.single { it.type == CARD_EXPIRATION_DATE }.value)
        assertEquals(FAILED_VALIDATION, outOfOrder.status)
        // the last two digits of the card number whited out
        val short = Grey(card.width, card.height, card.pixels.copyOf())
        for (y in 365 until 425) short.pixels.fill(255, y * card.width + 479, (y + 1) * card.width)
        val shortNumber = recognizer.recognizeFromBitmap(bitmap(short), 0)!!
        assertEquals("802030000100000123", shortNumber.fields.single { it.type == CARD_NUMBER }.value)
        // All eight fields are still returned, so the shortened number fails only the EHIC check.
        assertEquals(8, shortNumber.fields.size)
        assertEquals(FAILED_VALIDATION, shortNumber.status)
    }

    @Test
    fun unusableInputGivesNullNoCardOrTextGivesFailedDetectionAndAFinalizedRecognizerThrows() {
        val recognizer = HICRecognizer(tessData, HealthInsuranceCardValidationType.NONE)
        // a bright region with text, but upright it is no card's shape
        val portrait = framed(turnedLeft(card), 800, 1000, 100, 50)
        // The bright region is 540 wide and 856 tall, no card's shape at rotation 0, so detection
        // fails with an empty field list rather than null.
        val noCard = recognizer.detectAndRecognizeFromNV21(nv21(portrait), portrait.width, portrait.height, 0)
        assertEquals(FAILED_DETECTION, noCard!!.status)
        assertEquals(emptyList<Any>(), noCard.fields)
        val blank = Grey(card.width, card.height, IntArray(card.pixels.size) { 255 })
        // An all-white card shows no text: the result is FAILED_DETECTION with no fields, not
        // null.
        val noText = recognizer.recognizeFromNV21(nv21(blank), blank.width, blank.height, 0)
        assertEquals(FAILED_DETECTION, noText!!.status)
        assertEquals(emptyList<Any>(), noText.fields)

        val frame = nv21(card)
        // Unusable input gives null instead: an NV21 buffer one byte short, bytes that are no
        // JPEG, and an area lying wholly right of the frame.
        assertNull(recognizer.recognizeFromNV21(frame.copyOf(frame.size - 1), card.width, card.height, 0))
        assertNull(recognizer.recognizeFromJPEG(ByteArray(100) { it.toByte() }, card.width, card.height, 0))
        assertNull(recognizer.recognizeInAreaFromNV21(frame, card.width, card.height,
            Rect(card.width, 0, card.width + 100, 100), 0))
        // released early by its caller, then again by the garbage collector
        recognizer.finalize()
        // The second call must not throw; only recognition after release does, with
        // IllegalStateException.
        recognizer.finalize()
        assertThrows(IllegalStateException::class.java) {
            recognizer.recognizeFromNV21(frame, card.width, card.height, 0)
        }

        // An empty temporary folder has no eng.traineddata, so construction must throw
        // IllegalArgumentException naming the folder.
        val noTessData = Files.createTempDirectory("tessdata").toString()
        try {
            HICRecognizer(noTessData, HealthInsuranceCardValidationType.NONE)
            fail("a folder without eng.traineddata was accepted")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains(noTessData))
        }
    }
}
