/*
 * A list-row view that inflates an overview item layout into itself and keeps references to its
 * two child layouts. setLayout switches which of the two is visible. findViewCached remembers
 * findViewById results in a map keyed by view id, and the map is created on first use.
 */
package app.overview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.bookmark.overview.ViewIds;
import app.bookmark.overview.LayoutIds;

import java.util.HashMap;

/**
 * Layout for an overview item.
 *
 * Contains a regular and an edit layout, of which one is shown at a time.
 */
public final class OverviewItemView extends ConstraintLayout {

    public final ConstraintLayout regularLayout;
    public final ConstraintLayout editLayout;

    public OverviewItemView(Context context) {
        // The mask 6 sets both bit 2 and bit 4, so the full constructor receives a null attribute
        // set and a default style of 0.
        this(context, null, 0, 6);
    }

    public OverviewItemView(Context context, AttributeSet attrs, int defStyleAttr, int defaultsMask) {
        // bit 2 of the mask drops the attribute set, bit 4 the default style
        super(context, (defaultsMask & 2) != 0 ? null : attrs, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);

        // The row fills its parent's width and sizes its height to its content.
        setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        // With attachToRoot set to true, the layout is added under this view and inflate returns
        // this view itself. The two lookups below therefore search this view's own children.
        android.view.View view = LayoutInflater.from(context).inflate(LayoutIds.fragment_overview_item, this, true);

        final ConstraintLayout regularLayout = view.findViewById(ViewIds.regular_layout);
        this.regularLayout = regularLayout;
        final ConstraintLayout editLayout = view.findViewById(ViewIds.edit_layout);
        this.editLayout = editLayout;
    }

    /**
     * On a cache miss the method falls back to findViewById and stores the result. A null result
     * is stored too, but get then returns null again, so a missing view is looked up again on
     * every call.
     */
    public android.view.View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View)viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * With editMode true, regularLayout becomes INVISIBLE and editLayout VISIBLE; false does the
     * reverse. INVISIBLE keeps the hidden layout's space, so the row height does not change when
     * the mode switches.
     */
    public final void setLayout(boolean editMode) {
        ViewGroup viewOne = editMode ? this.regularLayout : this.editLayout;
        ViewGroup removeView = editMode ? this.editLayout : this.regularLayout;

        viewOne.setVisibility(View.INVISIBLE);
        removeView.setVisibility(View.VISIBLE);
    }

    /**
     * This stays null until the first findViewCached call. It is a raw map whose keys are
     * autoboxed Integer ids.
     */
    public HashMap viewCache;
}
