/*
 * Gives any item an int score for callers to compare.
 */
package codec;

public interface ScoreProvider {
    int score(Object item);
}
