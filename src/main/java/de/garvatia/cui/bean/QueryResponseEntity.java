/*
 * Carries the reply to a query: the response content, possible successors, the end-of-session
 * flag, session and user ids, recognised entities and the top scoring intent.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class QueryResponseEntity extends Entity {

    public ResponseHolder response;
    public String[] possibleSuccessors;
    public boolean shouldEndSession;
    public String sessionId;
    /**
     * A primitive, so it reads 0 when never assigned.
     */
    public int userID;
    public ResponseEntity[] _entities;
    public ResponseIntent topScoringIntent;

    public String[] getPossibleSuccessors() {
        return possibleSuccessors;
    }

    public ResponseHolder getResponse() {
        return response;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isShouldEndSession() {
        return shouldEndSession;
    }

    public int getUserID() {
        return userID;
    }
}
