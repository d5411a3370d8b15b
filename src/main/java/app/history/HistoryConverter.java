package app.history;

import androidx.arch.core.util.Function;

import de.garvatia.cui.bean.Entity;
import de.garvatia.cui.bean.QueryEntity;
import de.garvatia.cui.bean.QueryResponseEntity;
import de.garvatia.cui.db.QueryHistoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored history rows back into the query and response beans; rows of another type are
 * left out.
 */
public class HistoryConverter implements Function<List<QueryHistoryEntity>, List<Entity>> {

    public final HistoryRepository repository;

    public HistoryConverter(HistoryRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<Entity> apply(List<QueryHistoryEntity> rows) {
        final List<Entity> entities = new ArrayList<>();
        for (QueryHistoryEntity row : rows) {
            if (QueryEntity.class.getSimpleName().equals(row.type)) {
                entities.add(repository.gson.fromJson(row.json, QueryEntity.class));
            } else if (QueryResponseEntity.class.getSimpleName().equals(row.type)) {
                entities.add(repository.gson.fromJson(row.json, QueryResponseEntity.class));
            }
        }
        return entities;
    }
}
