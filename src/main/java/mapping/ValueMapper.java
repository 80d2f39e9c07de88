/*
 * An empty interface that declares no methods.
 */
package mapping;

public interface ValueMapper {
}
