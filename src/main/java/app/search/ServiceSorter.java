package app.search;

import de.garvatia.gtk.data.ConnectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders services for display by download state, then priority.
 */
public class ServiceSorter {
  public static final PriorityComparator PRIORITY_COMPARATOR = new PriorityComparator();

  /**
   * This method sorts an array of ConnectService objects into priority and non-priority models.
   * The returned list holds the downloaded services first, then the pending ones; within each,
   * the prioritized services (ascending priority) come before the others (natural order).
   * @param dataSet See ConnectService.
   * @return A sorted ArrayList&lt;ConnectService&gt;.
   */
  public synchronized static ArrayList<ConnectService> sortByPriority(ConnectService[] dataSet) {
    ArrayList<ConnectService> downloadedPrioritized = new ArrayList<>();
    ArrayList<ConnectService> pendingPrioritized = new ArrayList<>();

    ArrayList<ConnectService> downloadedUnprioritized = new ArrayList<>();
    ArrayList<ConnectService> pendingUnprioritized = new ArrayList<>();

    // Priority above zero marks a prioritized service; zero and negative values fall into the
    // natural order.
    for(ConnectService service : dataSet) {
      if(service.isDownloadFinished()) {
        if(service.getPriority() > 0) {
          downloadedPrioritized.add(service);
        } else {
          downloadedUnprioritized.add(service);
        }
      } else {
        if(service.getPriority() > 0) {
          pendingPrioritized.add(service);
        } else {
          pendingUnprioritized.add(service);
        }
      }
    }

    Collections.sort(downloadedPrioritized, PRIORITY_COMPARATOR);
    Collections.sort(pendingPrioritized, PRIORITY_COMPARATOR);
    // Services without priority use ConnectService's own natural ordering.
    Collections.sort(downloadedUnprioritized);
    Collections.sort(pendingUnprioritized);

    ArrayList<ConnectService> combined = new ArrayList<>();

    // Downloaded services always come before pending ones, whatever their priority.
    combined.addAll(downloadedPrioritized);
    combined.addAll(downloadedUnprioritized);
    combined.addAll(pendingPrioritized);
    combined.addAll(pendingUnprioritized);

    return combined;
  }

  /**
   * Internal comparator comparing ConnectService objects via the priority attribute.
   * Ascending order.
   */
  public static class PriorityComparator implements Comparator<ConnectService> {
    @Override
    public int compare(ConnectService connectService1, ConnectService connectService2) {
      // Subtraction can overflow for priorities far apart, e.g. 1 minus Integer.MIN_VALUE wraps
      // negative; these priorities are all above zero, where it cannot.
      return connectService1.getPriority() - connectService2.getPriority();
    }
  }
}
