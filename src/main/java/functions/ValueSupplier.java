/*
 * Supplies a value on demand, with no declared type.
 */
package functions;

public interface ValueSupplier {
    Object get();
}
