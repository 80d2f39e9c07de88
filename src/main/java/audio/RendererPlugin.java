/*
 * Holds the Android context that a plugin renderer was created with.
 */
package audio;

import android.content.Context;

public class RendererPlugin {
    public final Context context;

    public RendererPlugin(Context context) {
        this.context = context;
    }
}
