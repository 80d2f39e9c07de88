/*
 * Describes one decoder and checks whether a format's channel count fits within the decoder's
 * maximum output channels, logging a refusal when asked to.
 */
package codec;

import android.util.Log;

import core.Format;

/** A decoder: the mime type it decodes and the most audio channels it can output. */
public class CodecInfo {
    public final String mimeType;
    public final int maxChannelCount;

    public CodecInfo(String mimeType, int maxChannelCount) {
        this.mimeType = mimeType;
        this.maxChannelCount = maxChannelCount;
    }

    /** Whether the codec can decode the format; an unknown channel count (-1) is supported. */
    public boolean isFormatSupported(Format format, boolean logUnsupported) {
        // With a maximum of 2, a 6-channel format fails, while -1 passes because -1 is not above
        // any maximum of -1 or more.
        boolean supported = format.channelCount <= maxChannelCount;
        if (!supported && logUnsupported) {
            Log.d("CodecInfo", mimeType + " can't output " + format.channelCount + " channels");
        }
        return supported;
    }
}
