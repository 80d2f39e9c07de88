/*
 * Builds a player's renderers on a handler, given listeners for the video, audio, text and
 * metadata outputs.
 */
package player;

import android.os.Handler;

public interface RendererFactory {
    Renderer[] createRenderers(
            Handler handler,
            ComponentListener videoListener,
            ComponentListener audioListener,
            ComponentListener textOutput,
            ComponentListener metadataOutput);
}
