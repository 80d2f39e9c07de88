package text;

import util.ValueConsumer;

import java.util.ArrayList;
import java.util.List;

/** Keeps every decoded sample and writes samples out to its output. */
public class SubtitleExtractor {
    public final List<CueSample> samples = new ArrayList<>();
    /** -9223372036854775807L while no seek time is set. */
    public long seekTimeUs = -9223372036854775807L;
    public final ValueConsumer output;

    public SubtitleExtractor(ValueConsumer output) {
        this.output = output;
    }

    public void writeSample(CueSample sample) {
        output.accept(sample);
    }
}
