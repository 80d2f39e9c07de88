/*
 * An empty class used only as a type; it holds no data.
 */
package cues;

public class CueGroup {
}
