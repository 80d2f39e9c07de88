/*
 * The immutable result of one inbox fetch; the messages list is an untyped reference stored as
 * given.
 */
package model;

import java.util.List;

/** One fetch of the inbox: its messages and the highest seq it saw. */
public final class InboxPage {
    public final int latestSeq;
    public final List<?> messages;

    public InboxPage(int latestSeq, List<?> messages) {
        this.latestSeq = latestSeq;
        this.messages = messages;
    }
}
