/*
 * Applies one section's finished search to the shared FaqAdapter. It copies the filter's results
 * into that section's group, or restores the unfiltered group when there are none, updates
 * hitCounts and redraws the list.
 */
package adapter.connect;

import android.util.Pair;
import android.widget.Filter;

public class FaqFilterListener implements Filter.FilterListener {

    public final int sectionIndex;
    public final FaqAdapter adapter;

    public FaqFilterListener(FaqAdapter faqAdapter, int index) {
        adapter = faqAdapter;
        sectionIndex = index;
    }

    @Override
    public void onFilterComplete(final int count) {

        // Null results mean the section has no active filter; the count argument is not used.
        if (adapter.sections[sectionIndex].results != null) {

            String[] results = new String[adapter.sections[sectionIndex].results.size()];
            results = adapter.sections[sectionIndex].results.toArray(results);

            adapter.hitCounts[sectionIndex] = results.length;

            adapter.groups[sectionIndex] = new Pair<String, String[]>(
                    adapter.groups[sectionIndex].first,
                    results
            );

        } else {
            adapter.hitCounts[sectionIndex] = 0;
            adapter.groups[sectionIndex] = adapter.originalGroups[sectionIndex];
        }

        adapter.notifyDataSetChanged();
    }
}
