/*
 * Runs under Robolectric so that Android platform classes such as AudioFormat can be built in a
 * JVM test. Each test passes plain values to the outline class and checks only the objects it gets
 * back.
 */
package org.webrtc

import android.media.AudioFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaCodecUtilsOutlineTest {
    /**
     * One 48 kHz, 16-bit PCM format serves both builder checks, so each built object must report a
     * sample rate of 48 000.
     */
    private val format = AudioFormat.Builder().setSampleRate(48_000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()

    @Test
    fun hostNamesAndJoiner() {
        assertEquals("example.com", `MediaCodecUtils$$ExternalSyntheticApiModelOutline0`.m("example.com").asciiName)
        assertThrows(IllegalArgumentException::class.java) { `MediaCodecUtils$$ExternalSyntheticApiModelOutline0`.m("bad host.") }
        assertEquals("[a, b]", `MediaCodecUtils$$ExternalSyntheticApiModelOutline0`.m(", ", "[", "]").add("a").add("b").toString())
    }

    @Test
    fun audioBuildersBuild() {
        val record = `MediaCodecUtils$$ExternalSyntheticApiModelOutline0`.m().setAudioFormat(format).build()
        assertEquals(48_000, record.sampleRate)
        val track = `MediaCodecUtils$$ExternalSyntheticApiModelOutline0`.m_2().setAudioFormat(format).setBufferSizeInBytes(4096).build()
        assertEquals(48_000, track.sampleRate)
    }
}
