/*
 * Lists ModelEntry rows, each showing its order as model year, its value as WKD and its extra
 * text, and filters them by WKD prefix. allModels always holds the list given to the constructor,
 * while visibleModels is what the list shows and what getModel indexes, so positions refer to the
 * filtered list. The Filter from getFilter computes a new list off the UI thread; publishResults
 * then swaps it into visibleModels, tells filterListener whether anything matched and refreshes
 * the list.
 */
package adapter.connect;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.model2.ModelEntry;
import app.tracking.labels.CarSelectionButton;

import com.porsche.de.goodtoknow.R;

import java.util.ArrayList;
import java.util.List;

public class CarModelAdapter extends RecyclerView.Adapter implements Filterable{

    /**
     * Both start as the same list; filtering reassigns visibleModels to a new list or back to
     * allModels and never changes allModels itself.
     */
    public List<ModelEntry> visibleModels, allModels;
    public Activity activity;
    /**
     * Optional; while it is null, filtering only refreshes the list.
     */
    public OnFilterChangeListener filterListener;

    public CarModelAdapter(Activity act, List<ModelEntry> models) {
        this.activity = act;
        this.allModels = models;
        this.visibleModels = models;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        try {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_model_selection_item, parent, false);
            vh = new CarModelViewHolder(v);
        } catch(Throwable t) {
            t.printStackTrace();
            vh = new CarModelViewHolder(new TextView(parent.getContext()));
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CarModelViewHolder modelHolder = (CarModelViewHolder)holder;
        try {
            if (visibleModels!=null) {
                final ModelEntry entry = visibleModels.get(position);
                if (entry!= null) {
                    modelHolder.yearText.setText(""+activity.getResources().getString(R.string.model_year)+" "+entry.order);
                    modelHolder.wkdText.setText(""+activity.getResources().getString(R.string.wkd)+" "+entry.value);
                    modelHolder.validityText.setText(entry.extra);

                    // The content description follows entryKeyForText, so a value of X1 yields
                    // LIST_ENTRY_WKD X1.
                    modelHolder.itemView.setContentDescription(CarSelectionButton.KEYS.entryKeyForText("WKD " + entry.value));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        int ret = 0;
        if (visibleModels != null) {
            ret = visibleModels.size();
        }
        return ret;
    }

    /**
     * Returns null and logs, rather than throwing, when position is outside the visible list.
     */
    public ModelEntry getModel(int position) {
        ModelEntry ret = null;
        try {
            ret = visibleModels.get(position);
        } catch(IndexOutOfBoundsException e) {
            Log.e("Exception",   e.getLocalizedMessage());
        }
        return ret;
    }

    public static class CarModelViewHolder extends RecyclerView.ViewHolder {
        public TextView yearText, wkdText, validityText;

        public CarModelViewHolder(View itemView) {
            super(itemView);
            try {
                this.yearText = (TextView) itemView.findViewById(R.id.carModelYear);
                this.wkdText = (TextView) itemView.findViewById(R.id.carWKD);
                this.validityText = (TextView) itemView.findViewById(R.id.carValidity);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ModelEntry> resultModels;
                boolean noMatch = false;
                if (charString.isEmpty()) {
                    resultModels = allModels; // no filter
                } else {
                    List<ModelEntry> filterMatchModels = new ArrayList<>();
                    for (ModelEntry model : allModels) {
                        String wkd = model.value;
                        // Spaces are stripped from both sides and case is ignored, so a query of
                        // 9ya 1 matches a value of 9YA 123.
                        wkd = wkd.replace(" ", "");
                        charString = charString.replace(" ","");
                        if (wkd.toLowerCase().startsWith(charString.toLowerCase())) {
                            filterMatchModels.add(model);
                        }
                    }
                    // An unmatched query falls back to the full list instead of an empty one;
                    // noMatch carries that fact into count.
                    if (filterMatchModels.isEmpty()) {
                        resultModels = allModels; // no match, show all
                        noMatch = true;
                    } else {
                        resultModels = filterMatchModels; // apply filter
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultModels;
                // Count encodes the outcome: -1 for no match, otherwise the size of the shown
                // list, including the full list for an empty query.
                filterResults.count = noMatch ? -1 : (resultModels != null ? resultModels.size() : 0);
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread, so visibleModels is only swapped there, right before the
                // refresh.
                visibleModels = (List<ModelEntry>) filterResults.values;
                if (filterListener != null) {
                    // onNoMatch fires when the list was reset to all models; onFilterChanged fires
                    // for an empty query or any match.
                    if (filterResults.count < 0) {filterListener.onNoMatch();} else {filterListener.onFilterChanged();}
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Implemented by whoever sets filterListener, to react for example to a query that matched no
     * WKD.
     */
    public interface OnFilterChangeListener {
        void onFilterChanged();

        void onNoMatch();
    }
}
