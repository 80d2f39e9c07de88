/*
 * An immutable record of a call from a senior: the session id, the senior's name, the call mode
 * and the caller type, all fixed at construction.
 */
package model;

/** A call that a senior places to the caregiver. */
public final class IncomingCall {
    public final String sessionId;
    public final String seniorName;
    /** "audio" or "video". */
    public final String mode;
    /** Who places the call. */
    public final String callerType;

    public IncomingCall(String sessionId, String seniorName, String mode, String callerType) {
        this.sessionId = sessionId;
        this.seniorName = seniorName;
        this.mode = mode;
        this.callerType = callerType;
    }
}
