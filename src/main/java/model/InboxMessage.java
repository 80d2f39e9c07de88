/*
 * An immutable record of one inbox message: its seq number, the senior it concerns, the message id
 * and text, and who wrote it. The seq is the number InboxPage.latestSeq tracks as the highest
 * seen.
 */
package model;

/** A family message in the caregiver's inbox. */
public final class InboxMessage {
    public final int seq;
    public final String seniorId;
    public final String seniorName;
    public final String messageId;
    public final String text;
    public final String authorType;
    public final String authorName;

    public InboxMessage(
            int seq, String seniorId, String seniorName, String messageId, String text, String authorType, String authorName) {
        this.seq = seq;
        this.seniorId = seniorId;
        this.seniorName = seniorName;
        this.messageId = messageId;
        this.text = text;
        this.authorType = authorType;
        this.authorName = authorName;
    }
}
