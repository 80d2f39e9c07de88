/*
 * Writes a duration and a list of cues into a byte array through DataOutputStream, each cue as its
 * String.valueOf text.
 */
package encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** Serializes cues with their duration: the duration, the cue count, then each cue's text. */
public final class CueEncoder {
    private CueEncoder() {}

    public static byte[] encode(List<?> cues, long durationUs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(durationUs);
            out.writeInt(cues.size());
            for (Object cue : cues) {
                // For one cue "hi" and a duration of 1000, the output is an 8-byte long, a 4-byte
                // count, a 2-byte length and 2 bytes of text: 16 bytes in all.
                out.writeUTF(String.valueOf(cue));
            }
        } catch (IOException e) {
            // writeUTF fails on a cue whose encoded text exceeds 65535 bytes, and that failure
            // surfaces here as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
