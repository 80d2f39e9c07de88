/*
 * Ties a listener to the PlayerComponent that owns it.
 */
package player;

/** Listens to one output of its owner. */
public class ComponentListener {
    public final PlayerComponent owner;

    public ComponentListener(PlayerComponent owner) {
        this.owner = owner;
    }
}
