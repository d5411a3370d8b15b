/*
 * Forwards a long press on a chat bubble to its item's parent through onSelect, and reports the
 * press as unhandled when the item or the parent is null.
 */
package app.chat.adapter;

import android.view.View;

import app.model.BaseItem;

public class BubbleLongClickListener implements View.OnLongClickListener {

    public final BaseItem item;

    public BubbleLongClickListener(ChatAdapter adapter, BaseItem item) {
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        if (item == null) return false;
        if (item.parent != null) {
            return item.parent.onSelect(v, item);
        } else {
            return false;
        }
    }
}
