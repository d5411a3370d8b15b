package app.model;

import android.view.View;

import app.ui.view.SelectableContentView;
import app.ui.view.SelectableImageView;
import app.ui.view.SuccessorView;

/**
 * An answer with selections: its spoken text, an optional large picture (first item) and movie
 * (second item), the follow-up phrases (sub items), image selections (extra items) and page
 * selections (leaf items).
 */
public class GroupItem extends BaseItem {
    public String speechText;
    public View firstItem;
    public View secondItem;
    public SuccessorView[] subItems;
    public SelectableImageView[] extraItems;
    public SelectableContentView[] leafItems;

    public GroupItem(String speechText) {
        this.speechText = speechText;
    }

    public View getFirstItem() {
        return firstItem;
    }

    public void setFirstItem(View firstItem) {
        this.firstItem = firstItem;
    }

    public View getSecondItem() {
        return secondItem;
    }
}
