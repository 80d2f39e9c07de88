/*
 * Holds the latest metadata as a public mutable field.
 */
package player;

import core.MediaMetadata;

public class PlayerComponent {
    public MediaMetadata metadata;
}
