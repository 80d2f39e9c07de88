package text;

/** Encoded cues and the time they start at. */
public class CueSample {
    public final long timeUs;
    public final byte[] bytes;

    public CueSample(long timeUs, byte[] bytes) {
        this.timeUs = timeUs;
        this.bytes = bytes;
    }
}
