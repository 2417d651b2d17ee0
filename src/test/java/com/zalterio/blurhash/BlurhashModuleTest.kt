/*
 * Tests the blurhash module through the JsSide harness. Each test writes a small PNG of two colour
 * halves to a temp file and asks the module for a hash of its file URL. It then checks how the
 * promise settled, through its value or its error message. hash() goes through JsSide.call, which
 * runs posted main-thread work until the promise settles, so no assertion sees an unsettled call.
 */
package com.zalterio.blurhash

import android.graphics.Bitmap
import android.graphics.Color
import com.prilatra.crm.v6.JsSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlurhashModuleTest {
    private val js = JsSide()
    private val blurhash = BlurhashPackage().createNativeModules(js.context)[0] as NativeBlurhashModuleSpec
    /**
     * Digit alphabet for reading hash characters: a character's value is its index here, so '0' is
     * 0 and '~' is 82.
     */
    private val base83 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    /** Writes a PNG whose left and right halves have the given colours, and returns its URL. */
    private fun image(left: Int, right: Int): String {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // Columns 0 to 19 take the left colour and 20 to 39 the right, so both halves are 20
        // pixels wide.
        for (x in 0 until 40) for (y in 0 until 30) bitmap.setPixel(x, y, if (x < 20) left else right)
        val file = File.createTempFile("image", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.toURI().toString()
    }

    /**
     * The spec method takes the component counts as doubles, as JavaScript numbers arrive.
     */
    private fun hash(url: String, x: Int, y: Int) = js.call { blurhash.createBlurhashFromImage(url, x.toDouble(), y.toDouble(), it) }

    @Test
    fun oneColourImageGivesItsColourAndFlatComponents() {
        val hash = hash(image(Color.rgb(200, 100, 50), Color.rgb(200, 100, 50)), 4, 3).value as String
        // Characters 2 to 5 are four base-83 digits of the DC value; folding value * 83 + digit
        // turns them back into 0xC86432, which is rgb(200, 100, 50) packed as RRGGBB.
        assertEquals(0xC86432, hash.substring(2, 6).fold(0) { value, c -> value * 83 + base83.indexOf(c) })
        // An AC component of zero is quantised to 9 in each channel: 9 * 19 * 19 + 9 * 19 + 9 is "fQ".
        assertEquals("fQ".repeat(11), hash.substring(6))
    }

    @Test
    fun twoColourImageAndTheCosineCache() {
        val url = image(Color.RED, Color.BLUE)
        val hash = hash(url, 5, 2).value as String
        // One size character, one maximum-AC character and four DC characters, then two for each
        // of the 5 * 2 - 1 AC components: 6 + 18 = 24, the same as 4 + 2 * 5 * 2.
        assertEquals(4 + 2 * 5 * 2, hash.length)
        // The first character holds the component counts as (x - 1) + (y - 1) * 9, here 4 + 9 =
        // 13, which is 'D'.
        assertEquals(base83[(5 - 1) + (2 - 1) * 9], hash[0])
        assertNotEquals(hash(image(Color.RED, Color.RED), 5, 2).value, hash)
        // Hashing again after the cache is cleared must give the same hash as before.
        blurhash.clearCosineCache()
        assertEquals(hash, hash(url, 5, 2).value)
    }

    @Test
    fun unreadableImageRejects() {
        // A missing file rejects with a message naming its path, while a file that exists but
        // holds text rejects with a decode message.
        assertTrue(hash("file:/no/such/image.png", 4, 3).error!!.contains("/no/such/image.png"))
        val text = File.createTempFile("image", ".png").apply { writeText("no image") }
        assertTrue(hash(text.toURI().toString(), 4, 3).error!!.startsWith("Could not decode"))
    }
}
