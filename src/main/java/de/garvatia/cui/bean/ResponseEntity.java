/*
 * Describes one entity recognised in a query: its text, type, score and start and end index, each
 * read back through a getter.
 */
package de.garvatia.cui.bean;

import androidx.annotation.Keep;

@Keep
public class ResponseEntity {

    /**
     * Primitive fields default to 0 when they are not assigned.
     */
    @SuppressWarnings("unused")
    public int startIndex;

    @SuppressWarnings("unused")
    public int endIndex;

    @SuppressWarnings("unused")
    public float score;

    @SuppressWarnings("unused")
    public String type;

    @SuppressWarnings("unused")
    public String entity;

    public int getEndIndex() {
        return endIndex;
    }

    public String getEntity() {
        return entity;
    }

    public float getScore() {
        return score;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getType() {
        return type;
    }
}
