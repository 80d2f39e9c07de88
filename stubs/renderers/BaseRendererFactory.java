/*
 * Stand-in for the player library's base renderer factory. Real renderers (decoders, video surfaces,
 * audio sinks) are not rebuilt here: it makes one plain renderer per output listener, in the order
 * the listeners are given.
 */
package renderers;

import android.content.Context;
import android.os.Handler;

import player.ComponentListener;
import player.Renderer;
import player.RendererFactory;

public class BaseRendererFactory implements RendererFactory {
    public BaseRendererFactory(Context context, int extensionRendererMode) {}

    @Override
    public Renderer[] createRenderers(
            Handler handler,
            ComponentListener videoListener,
            ComponentListener audioListener,
            ComponentListener textOutput,
            ComponentListener metadataOutput) {
        return new Renderer[] {
            new OutputRenderer(videoListener),
            new OutputRenderer(audioListener),
            new OutputRenderer(textOutput),
            new OutputRenderer(metadataOutput)
        };
    }

    /** A renderer that only knows the listener of its output. */
    public static final class OutputRenderer implements Renderer {
        public final ComponentListener output;

        OutputRenderer(ComponentListener output) {
            this.output = output;
        }
    }
}
