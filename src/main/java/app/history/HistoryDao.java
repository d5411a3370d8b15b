package app.history;

/**
 * Access to the voice assistant's query history; HistoryDaoImpl is the implementation.
 */
public interface HistoryDao {
}
