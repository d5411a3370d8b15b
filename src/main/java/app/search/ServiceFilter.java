/*
 * Searches services by title for an Android Filter, which runs performFiltering on a worker thread
 * and publishResults on the main thread. It first keeps each service whose lowercased title
 * contains the lowercased query. Only when that finds nothing does it compare the query with each
 * title word using FileUtil.wordDistance, accepting values up to 2. It also records which terms
 * matched and whether the word pass was used, and publishResults stores the list for getResults.
 */
package app.search;

import android.content.Context;
import android.widget.Filter;

import de.garvatia.gtk.data.ConnectService;

import app.util.FileUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Service Filter for Service Searching
 */
public class ServiceFilter extends Filter {
    public ArrayList<ConnectService> services;
    /**
     * Holds the raw query after a substring hit, or the lowercased title words accepted by the
     * word pass; it is cleared on every run.
     */
    public HashSet<String> matchedTerms = new HashSet<>();
    public boolean usedFuzzyMatch = false;
    public ArrayList<ConnectService> results;

    /**
     * Constructor of the ServiceFilter
     *
     * @param context  {@link Context}, not used by the filter
     * @param services A list of all services which can be found by the filter
     */
    public ServiceFilter(Context context, ArrayList<ConnectService> services) {
        this.services = services;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        String filterData = constraint.toString();
        FilterResults filterResults = new FilterResults();
        ArrayList<ConnectService> filteredServices = new ArrayList<>();

        matchedTerms.clear();

        if (FileUtil.isEmpty(filterData)) {
            // An empty query returns every service and leaves usedFuzzyMatch as the previous run
            // set it.
            filteredServices.addAll(services);
        } else {
            //Standard Search
            for (ConnectService service : services) {
                String title = service.getTitle().toLowerCase();
                if (title.contains(filterData.toLowerCase())) {
                    filteredServices.add(service);
                }
            }

            //No results found: search the words of each title with a distance <= 2
            if (filteredServices.size() > 0) {
                matchedTerms.add(filterData);
                usedFuzzyMatch = false;
            } else {
                String filteredItem = filterData.toLowerCase();
                for (ConnectService service : services) {
                    // Titles are split on single spaces, so each space-separated word is compared
                    // on its own.
                    String[] words = service.getTitle().split(" ");
                    for (String word : words) {
                        String wordCurrent = word.toLowerCase();
                        if (FileUtil.wordDistance(filteredItem, wordCurrent) <= 2) {
                            // A title with several close words would otherwise be added once per
                            // word.
                            if (!filteredServices.contains(service)) {
                                filteredServices.add(service);
                            }
                            matchedTerms.add(wordCurrent);
                        }
                    }
                }
                usedFuzzyMatch = true;
            }
        }

        filterResults.values = filteredServices;
        filterResults.count = filteredServices.size();

        return filterResults;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        // getResults returns null until the first result has been published.
        this.results = (ArrayList<ConnectService>) results.values;
    }

    public ArrayList<ConnectService> getResults() {
        return results;
    }

    public boolean isUsedFuzzy() {
        return usedFuzzyMatch;
    }
}
