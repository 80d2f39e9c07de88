/*
 * A Renderer that keeps a reference to the plugin it was created for.
 */
package audio;

import player.Renderer;

/** The renderer that a plugin adds. */
public class PluginRenderer implements Renderer {
    public final RendererPlugin plugin;

    public PluginRenderer(RendererPlugin plugin) {
        this.plugin = plugin;
    }
}
