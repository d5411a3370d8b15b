/*
 * Base for FAQ screens: each resume sets the action bar title to the FAQ string and hides the
 * bookmark button. Any failure, including one in the superclass resume, is printed rather than
 * rethrown.
 */
package app.carmodel;

import app.core.NavigationActivity;

import com.porsche.de.goodtoknow.R;

public abstract class FaqBaseFragment extends NavigationActivity {

    @Override
    public void onResume() {
        try {
            super.onResume();
            getActionBarHelper().setTitle(getResources().getString(R.string.faq));
            getActionBarHelper().setBookmarkVisible(false);
        }catch (Throwable _ex){
            _ex.printStackTrace();
        }
    }
}
