/*
 * Callbacks a player fires when its metadata, audio attributes, cues, tracks or cue list change.
 */
package core;

import cues.CueGroup;

import java.util.List;

public interface PlayerListener {
    void onMetadataChanged(MediaMetadata metadata);

    void onAudioAttributesChanged(AudioAttributes attributes);

    void onCues(CueGroup cueGroup);

    void onTracksChanged(Tracks tracks);

    void onCueList(List<?> cues);
}
