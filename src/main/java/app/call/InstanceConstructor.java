/*
 * Returns an instance of some type each time it is called.
 */
package app.call;

/** Makes an instance of a type. */
public interface InstanceConstructor {
    Object construct();
}
