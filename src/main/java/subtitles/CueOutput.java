package subtitles;

import text.TimedCues;

public interface CueOutput {
    void output(TimedCues cues);
}
