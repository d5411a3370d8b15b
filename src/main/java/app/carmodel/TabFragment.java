/*
 * Base fragment for tabs. It inflates a shared tab layout with a text fallback if inflation fails,
 * and gives subclasses access to the host's action bar helper. It also declares listener
 * interfaces for title changes and tab selection.
 */
package app.carmodel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.NavigationActivity;
import app.ui.main.ActionBarHelper;

import com.porsche.de.goodtoknow.R;

public abstract class TabFragment extends Fragment {

    /**
     * Casts the host activity, so this works only while the fragment is attached to a
     * NavigationActivity.
     */
    public ActionBarHelper getNavigation() {
        return ((NavigationActivity) getActivity()).getActionBarHelper();
    }

    /**
     * Defaults to null; subclasses can override it to return a title.
     */
    public String getTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return inflater.inflate(R.layout.tab_fragment, container, false);
        } catch (Throwable e) {
            // On failure a TextView is returned instead: the localized error text, or the
            // exception message if that also fails.
            System.gc();
            e.printStackTrace();
            try {
                Context context = this.getContext();
                TextView text = new TextView(context);
                text.setText(context.getText(R.string.techErrorOnViewCreate));
                return text;
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            TextView text = new TextView(this.getContext());
            text.setText(e.getMessage());
            return text;
        }
    }

    public interface TitleListener {
        void onTitleSet(String title);
    }

    public interface TabSelectionListener {
        void onTabSelected(String title, boolean selected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface FragmentTag {

    }

}
