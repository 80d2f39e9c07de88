/*
 * Mutable counts of dropped and rendered decoder output buffers.
 */
package player;

public class DecoderCounters {
    public int droppedBufferCount;
    public int renderedOutputBufferCount;
}
