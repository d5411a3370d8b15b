/*
 * Gives expandable list adapters a shared way to mark a row as selected by showing or hiding its
 * selected_item view, which every view passed in must contain.
 */
package adapter.connect;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.porsche.de.goodtoknow.R;

public abstract class SelectableAdapter extends BaseExpandableListAdapter
{
    public void setItemSelected(View view, boolean isSelected)
    {
        View viewSelected = view.findViewById(R.id.selected_item);
        viewSelected.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }
}
