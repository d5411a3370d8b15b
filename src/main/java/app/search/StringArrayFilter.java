/*
 * Filters a fixed string array with the same two passes as the service search. A case-insensitive
 * substring test runs first; only if it finds nothing are the space-separated words of each item
 * compared with the query, accepting a FileUtil.wordDistance of at most 2. Matches keep their
 * original case and array order, and the run also records matched terms and whether the word pass
 * was used.
 */
package app.search;

import android.widget.Filter;

import app.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class StringArrayFilter extends Filter {
  public String[] items;
  public HashSet<String> matchedTerms = new HashSet<>();
  public boolean usedFuzzyMatch = false;
  public ArrayList<String> results;

  @Override
  public FilterResults performFiltering(CharSequence constraint) {
    String filterData = constraint.toString();
    FilterResults filterResults = new FilterResults();
    ArrayList<String> filteredServices = new ArrayList<>();

    matchedTerms.clear();

    if (FileUtil.isEmpty(filterData)) {
      // An empty query copies the whole array into a new list, in array order.
      filteredServices = new ArrayList<>(Arrays.asList(items));
    } else {
      //Standard Search
      for (int i = 0; i < items.length; i++) {
        String item = items[i].toLowerCase();
        if (item.contains(filterData.toLowerCase())) {
          filteredServices.add(items[i]);
        }
      }

      //No results found: search the words of each item with a distance <= 2
      if (filteredServices.size() > 0) {
        // The query is stored as typed, not lowercased, while the word pass stores lowercased
        // words.
        matchedTerms.add(filterData);
        usedFuzzyMatch = false;
      } else {
        String filteredItem = filterData.toLowerCase();
        for (int i = 0; i < items.length; i++) {
          if (items[i] != null) {
            String[] words = items[i].split(" ");
            for (String word : words) {
              String wordCurrent = word.toLowerCase();
              if (FileUtil.wordDistance(filteredItem, wordCurrent) <= 2) {
                // Several close words in one item would otherwise add it more than once.
                if (!filteredServices.contains(items[i])) {
                  filteredServices.add(items[i]);
                }
                matchedTerms.add(wordCurrent);
              }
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

  public StringArrayFilter(String[] items) {
    this.items = items;
  }

  @Override
  public void publishResults(CharSequence constraint, FilterResults results) {
    this.results = (ArrayList<String>) results.values;
  }
}
