/*
 * Holds one stored query as a type tag plus JSON text; the constructor leaves id at 0.
 */
package de.garvatia.cui.db;

/**
 * One row of query_history_table: the bean's simple class name as its type and the bean as JSON.
 */
public class QueryHistoryEntity {
    public int id;
    public String type;
    public String json;

    public QueryHistoryEntity(String type, String json) {
        this.type = type;
        this.json = json;
    }
}
