/*
 * Feeds a RecyclerView chat list from a shared list of BaseItem objects and picks a bubble layout
 * for each item's class. getItemViewType maps each item to a number, onCreateViewHolder inflates
 * the holder for that number, and onBindViewHolder fills the holder only when the item and holder
 * classes agree, then attaches a long-press listener. Group items get their child views added when
 * the holder is attached to the window and cleaned up when it is recycled. addItem, removeItem and
 * the showLoading/hideLoading pair edit the list and notify the RecyclerView, with pendingPosition
 * tracking the loading bubble. Most methods catch every Throwable and only print it.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BaseItem;
import app.model.ButtonItem;
import app.model.GroupItem;
import app.model.LabelItem;
import app.model.SeparatorItem;
import app.model.TextItem;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.ui.holder.BaseViewHolder;
import app.ui.holder.BodyViewHolder;
import app.ui.holder.LoadingViewHolder;
import app.ui.holder.SelectionViewHolder;
import app.ui.holder.TextViewHolder;
import app.ui.holder.TitleBodyViewHolder;
import app.ui.holder.TitleExamplesViewHolder;
import app.ui.view.SelectableContentView;
import app.ui.view.SelectableImageView;
import app.ui.view.SuccessorView;

import java.util.List;

/**
 * The adapter uses the raw Adapter type, so holders arrive as RecyclerView.ViewHolder and each
 * callback casts them to BaseViewHolder; every holder created below is assigned to a
 * BaseViewHolder, so that cast holds.
 */
public class ChatAdapter extends RecyclerView.Adapter {

    // Position of the loading bubble, or -1 when none is shown
    public int pendingPosition = -1;

    final public Context context;
    /**
     * The list is stored as passed in, so the caller shares it with addItem and removeItem;
     * changes made to it directly trigger no notify call.
     */
    final public List<BaseItem> items;

    public ChatAdapter(Context context, List<BaseItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run top to bottom, so an item that is an instance of several listed classes
        // gets the first match. Worked map: ButtonItem 0, LabelItem with a value 1 or without 2,
        // GroupItem 3, TextItem 4, SeparatorItem 5, anything else -1.
        try {
            final BaseItem item = items.get(position);
            if (item instanceof ButtonItem)
                return 0;
            else if (item instanceof GroupItem)
                return 3;
            else if (item instanceof LabelItem) {
                // A label without a title is shown as a plain text bubble
                if (((LabelItem) item).value == null || ((LabelItem) item).value.equals(""))
                    return 2;
                else
                    return 1;
            } else if (item instanceof TextItem)
                return 4;
            else if (item instanceof SeparatorItem)
                return 5;
            else
                return -1;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, such as an out-of-range position, falls back to 2, the plain text
            // bubble.
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null for a null list or a position outside 0..size-1; for example, position 3 of a
     * 3-item list gives null.
     */
    public BaseItem getItem(final int position) {
        if (items != null) {
            if (position < items.size() && position >= 0) {
                return items.get(position);
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        BaseViewHolder viewHolder;

        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Each case must match a number from getItemViewType; -1 and any other unknown number
            // fall to default and get the plain text bubble, like 2. Inflating with a null root
            // means the layout's own root layout parameters are not resolved against the
            // RecyclerView.
            switch (viewType) {
                case 0:
                    viewHolder = new TitleExamplesViewHolder(inflater.inflate(LayoutIds.bubble_intro, null));
                    break;
                case 1:
                    viewHolder = new TitleBodyViewHolder(inflater.inflate(LayoutIds.bubble_info, null));
                    break;
                case 3:
                    viewHolder = new SelectionViewHolder(inflater.inflate(LayoutIds.bubble_selection, null));
                    break;
                case 4:
                    viewHolder = new BodyViewHolder(inflater.inflate(LayoutIds.bubble_query, null));
                    break;
                case 5:
                    viewHolder = new LoadingViewHolder(inflater.inflate(LayoutIds.bubble_loading, null));
                    break;
                case 2:
                default:
                    viewHolder = new TextViewHolder(inflater.inflate(LayoutIds.bubble_text, null));
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // If inflation fails, a bare TextView with a fixed error text is wrapped as a
            // TextViewHolder, so the RecyclerView still receives a holder.
            final TextView textView = new TextView(context);
            textView.setText("Error occoured");
            viewHolder = new TextViewHolder(textView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final BaseViewHolder viewHolder = (BaseViewHolder) holder;

        try {

            // For an out-of-range position the holder is left as it was, including any long-press
            // listener from an earlier bind.
            if (position < 0 || position >= items.size()) {
                return;
            }

            final BaseItem item = items.get(position);

            // Content is bound only when item and holder classes agree. On a mismatch, such as the
            // error TextViewHolder paired with a ButtonItem, or a SeparatorItem whose
            // LoadingViewHolder has no branch here, content binding is skipped but the listener
            // below is still set.
            if (item instanceof ButtonItem && viewHolder instanceof TitleExamplesViewHolder) {
                bindOptionsItem((TitleExamplesViewHolder) viewHolder, (ButtonItem) item);
            } else if (item instanceof LabelItem && viewHolder instanceof TitleBodyViewHolder) {
                bindTextItem((TitleBodyViewHolder) viewHolder, (LabelItem) item);
            } else if (item instanceof LabelItem && viewHolder instanceof TextViewHolder) {
                ((TextViewHolder) viewHolder).setText(((LabelItem) item).name);
            } else if (item instanceof GroupItem && viewHolder instanceof SelectionViewHolder) {
                ((SelectionViewHolder) viewHolder).setText(((GroupItem) item).speechText);
            } else if (item instanceof TextItem && viewHolder instanceof BodyViewHolder) {
                ((BodyViewHolder) viewHolder).setBody(((TextItem) item).text);
            }

            // A new listener on each bind ties the press to the current item and replaces any
            // listener left on a reused holder.
            final BubbleLongClickListener longClickListener = new BubbleLongClickListener(this, item);
            viewHolder.itemView.setOnLongClickListener(longClickListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final BaseViewHolder viewHolder = (BaseViewHolder) holder;
        try {
            // Only selection holders need cleanup, which pairs with the child views that
            // onViewAttachedToWindow adds.
            if (viewHolder instanceof SelectionViewHolder) {
                ((SelectionViewHolder) viewHolder).clearLayouts();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        final BaseViewHolder viewHolder = (BaseViewHolder) holder;

        try {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending; items.get(-1) then throws, and the outer catch skips the whole attach.
            final BaseItem item = items.get(viewHolder.getAdapterPosition());

            if (viewHolder instanceof SelectionViewHolder) {
                if (item instanceof GroupItem) {
                    // Each addView is wrapped on its own, so one failure, such as a view that
                    // still has another parent, does not stop the remaining views from being
                    // added.
                    if (((GroupItem) item).getFirstItem() != null) {
                        try {
                            ((SelectionViewHolder) viewHolder).largeSelectionLayout.addView(((GroupItem) item).getFirstItem());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (((GroupItem) item).getSecondItem() != null) {
                        try {
                            ((SelectionViewHolder) viewHolder).largeSelectionLayout.addView(((GroupItem) item).getSecondItem());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Sub items go into successorsLayout, while extra and leaf items share
                    // selectionLayout, with extra items added first; null lists are skipped.
                    if (((GroupItem) item).subItems != null) {
                        for (SuccessorView item2 : ((GroupItem) item).subItems) {
                            try {
                                ((SelectionViewHolder) viewHolder).successorsLayout.addView(item2);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (((GroupItem) item).extraItems != null) {
                        for (SelectableImageView item2 : ((GroupItem) item).extraItems) {
                            try {
                                ((SelectionViewHolder) viewHolder).selectionLayout.addView(item2);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (((GroupItem) item).leafItems != null) {
                        for (SelectableContentView item2 : ((GroupItem) item).leafItems) {
                            try {
                                ((SelectionViewHolder) viewHolder).selectionLayout.addView(item2);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Title and subtitle are rebound each time, and example links are rebuilt from item.options, so
     * a reused holder shows none of an earlier item's links.
     */
    public void bindOptionsItem(final TitleExamplesViewHolder holder, final ButtonItem item) {
        holder.setTitle(item.title);
        // A failure while setting the subtitle still lets the links below be rebuilt.
        try {
            holder.body.setText(item.subtitle);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        boolean hasViews = false;
        try {
            holder.examplesLayout.removeAllViews();
            // After removeAllViews the child count is normally 0, so hasViews is false; if
            // clearing throws, hasViews keeps its false default, and either way the loop runs.
            hasViews = holder.examplesLayout.getChildCount() > 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Example links are rebuilt for the bound item on each bind
        if(!hasViews) {
            final String[] examples = item.options;
            final View.OnClickListener listener = item.clickListener;
            try {
                // A null options array throws on iteration and is caught, which leaves no links; a
                // failure partway through keeps the links added so far. All links share
                // item.clickListener, which receives the clicked TextView to tell them apart.
                for (String example : examples) {
                    final TextView inflatedView = new TextView(holder.itemView.getContext());
                    inflatedView.setText(example);
                    inflatedView.setTextAppearance(holder.itemView.getContext(), StyleIds.LinkText);

                    inflatedView.setOnClickListener(listener);

                    holder.examplesLayout.addView(inflatedView);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void bindTextItem(final TitleBodyViewHolder holder, final LabelItem item) {
        // A null or empty value hides the title, and name drives the body the same way. Labels
        // without a value are routed to the text bubble, so the title is normally shown here, but
        // visibility is set on every bind because a reused holder may carry either state.
        if (item.value == null || item.value.equals("")) {
            holder.setTitleVisibility(View.GONE);
        } else {
            holder.setTitleVisibility(View.VISIBLE);
            try {
                holder.title.setText(item.value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (item.name == null || item.name.equals("")) {
            holder.setBodyVisibility(View.GONE);
        } else {
            holder.setBodyVisibility(View.VISIBLE);
            try {
                holder.body.setText(item.name);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void addItem(final BaseItem item) {
        try {
            items.add(item);
            // The appended item lands at size-1; for example, a 3-item list grows to 4 and
            // position 3 is announced as one inserted row.
            notifyItemRangeInserted(items.size() - 1, 1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void removeItem(final int position) {
        try {
            // Positions outside 0..size-1 are ignored without notice.
            if (position < this.items.size() && position >= 0) {
                items.remove(position);
                notifyItemRangeRemoved(position, 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        try {
            final SeparatorItem item = new SeparatorItem();
            addItem(item);
            // The position is found by indexOf after appending, so with 4 items before the call it
            // is 4, unless an earlier item is equal to the new separator. Calling twice leaves two
            // loading bubbles but tracks only the second.
            pendingPosition = items.indexOf(item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            // This removes whatever sits at the saved position, so the value must still point at
            // the loading bubble. Removing an item before it shifts the bubble, and a later call
            // would then remove a different item; appends made by addItem do not shift it.
            if (pendingPosition >= 0) {
                removeItem(pendingPosition);
                pendingPosition = -1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
