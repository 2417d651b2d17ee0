/*
 * Static factories that each build one audio builder, SNI host name or string joiner and hand it
 * back unchanged.
 */
package org.webrtc;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.StringJoiner;

import javax.net.ssl.SNIHostName;

public final class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    /**
     * The SNIHostName constructor rejects a null or invalid host name by throwing.
     */
    public static /* synthetic */ SNIHostName m(String hostName) {
        return new SNIHostName(hostName);
    }

    /**
     * None of the arguments may be null.
     */
    public static /* synthetic */ StringJoiner m(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        return new StringJoiner(delimiter, prefix, suffix);
    }

    /**
     * Takes a separate name because a second no-argument m() could not overload the first.
     */
    public static /* synthetic */ AudioTrack.Builder m_2() {
        return new AudioTrack.Builder();
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static /* synthetic */ void m_3() {
    }
}
