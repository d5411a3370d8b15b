/*
 * Abstract fragment that is its own view click listener; subclasses supply onClick.
 */
package app.frontpage.swipe;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class ClickableFragment extends Fragment implements View.OnClickListener {
}
