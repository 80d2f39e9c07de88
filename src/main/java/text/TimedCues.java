package text;

import java.util.List;

/** Cues that start at one time and last for a duration. */
public class TimedCues {
    public final long startTimeUs;
    public final List<?> cues;
    public final long durationUs;

    public TimedCues(long startTimeUs, List<?> cues, long durationUs) {
        this.startTimeUs = startTimeUs;
        this.cues = cues;
        this.durationUs = durationUs;
    }
}
