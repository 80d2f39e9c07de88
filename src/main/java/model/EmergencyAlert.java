/*
 * An immutable record of an active emergency as the poll builds it from the API: session id,
 * senior name, and whether a response is required.
 */
package model;

/** An active emergency of a senior. */
public final class EmergencyAlert {
    public final String sessionId;
    public final String seniorName;
    public final boolean requiresResponse;

    public EmergencyAlert(String sessionId, String seniorName, boolean requiresResponse) {
        this.sessionId = sessionId;
        this.seniorName = seniorName;
        this.requiresResponse = requiresResponse;
    }
}
