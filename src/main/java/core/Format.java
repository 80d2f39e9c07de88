/*
 * An immutable pair of a sample mime type and an audio channel count, which CodecInfo and
 * CodecSelector read.
 */
package core;

public class Format {
    public final String sampleMimeType;
    /** The number of audio channels, or -1 when unknown. */
    public final int channelCount;

    public Format(String sampleMimeType, int channelCount) {
        this.sampleMimeType = sampleMimeType;
        this.channelCount = channelCount;
    }
}
