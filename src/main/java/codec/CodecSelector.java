/*
 * Maps E-AC3 JOC formats to plain E-AC3, so that an E-AC3 decoder can be tried.
 */
package codec;

import core.Format;

public final class CodecSelector {
    private CodecSelector() {}

    /** The other mime type that a decoder of the format may take, or null: E-AC3 JOC plays on E-AC3 decoders. */
    public static String alternativeMimeType(Format format) {
        // A null mime type also yields null, because equals is called on the literal.
        return "audio/eac3-joc".equals(format.sampleMimeType) ? "audio/eac3" : null;
    }
}
