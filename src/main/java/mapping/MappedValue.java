/*
 * An empty class used only as a type; it holds no data.
 */
package mapping;

public class MappedValue {
}
