/*
 * Holds the views of one connect-service row in a RecyclerView, found once when the holder is
 * created so binding code can read fields instead of searching the layout.
 */
package app.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.porsche.de.goodtoknow.R;

public class ConnectServiceHolder extends RecyclerView.ViewHolder {

    public RelativeLayout contentButtonLayout;

    public TextView serviceName;
    public ImageView addIcon;
    public ImageView arrowIcon;
    public ProgressBar progressBar;

    public ConnectServiceHolder(View view) {
        super(view);
        // One try covers every lookup, so a failed cast stops the remaining lookups and leaves
        // those fields null for callers.
        try {
            contentButtonLayout = (RelativeLayout) view.findViewById(R.id.contentButtonLayout);
            RelativeLayout connectServiceIconLayout = (RelativeLayout) view.findViewById(R.id.connectServiceIconLayout);
            serviceName = (TextView) view.findViewById(R.id.connectServiceName);
            addIcon = (ImageView) view.findViewById(R.id.connectServiceImageAdd);
            arrowIcon = (ImageView) view.findViewById(R.id.connectServiceImageArrow);
            progressBar = (ProgressBar) view.findViewById(R.id.connectServiceProgess);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same serviceName field, which is null if its lookup failed.
     */
    public TextView getServiceName() {
        return serviceName;
    }
}
