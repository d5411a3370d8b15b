package app.core.carmodel;

import android.view.View;

import adapter.connect.IndexAdapter;

/**
 * A result list with its header views: the list of hits and the hint shown when there are none.
 */
public class ListPage {

    public final ListHeader listHeader = new ListHeader();

    public static class ListHeader {
        public View resultView;
        public View emptyView;
    }

    /**
     * Index listener of a page: IndexAdapter shows the result view and hides the empty view when
     * a search has hits, and calls showEmpty, which hands over to onEmptyList, when it has none.
     */
    public abstract static class ListPageCallback implements IndexAdapter.IndexListener {

        public final ListPage outer = new ListPage();

        public ListPageCallback(View resultView, View emptyView) {
            outer.listHeader.resultView = resultView;
            outer.listHeader.emptyView = emptyView;
        }

        public void showEmpty() {
            onEmptyList();
        }
    }
}
