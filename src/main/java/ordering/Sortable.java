/*
 * An empty interface that declares no methods.
 */
package ordering;

public interface Sortable {
}
