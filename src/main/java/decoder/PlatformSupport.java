/*
 * An empty interface that declares no methods.
 */
package decoder;

public interface PlatformSupport {
}
