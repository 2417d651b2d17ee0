package org.webrtc;

import android.media.AudioRecord;

import java.util.StringJoiner;

import javax.net.ssl.SNIHostName;

public final class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    /**
     * Throws NullPointerException for a null name and IllegalArgumentException when it is not a
     * valid host name.
     */
    public static /* synthetic */ SNIHostName m(String str) {
        return new SNIHostName(str);
    }

    /**
     * Arguments are delimiter, prefix and suffix, in that order; none may be null.
     */
    public static /* synthetic */ StringJoiner m(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
        return new StringJoiner(charSequence, charSequence2, charSequence3);
    }

    public static /* synthetic */ android.media.AudioTrack.Builder m_2() {
        return new android.media.AudioTrack.Builder();
    }

    public static /* synthetic */ void m_3() {
    }
}
