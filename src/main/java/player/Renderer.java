/*
 * A marker interface for renderers; it declares no methods.
 */
package player;

public interface Renderer {
}
