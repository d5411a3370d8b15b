/*
 * Reacts to each change in the phone search field. It hides the FAQ card while the text is
 * non-empty and starts a new filter pass whose result is handled by a fresh SearchFilterListener.
 */
package de.garvatia.gtk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import adapter.connect.ConnectServiceAdapter;

public class SearchTextWatcher implements TextWatcher
{
    public final ServiceListLoader loader;
    public final ConnectServiceAdapter adapter;

    public SearchTextWatcher(ServiceListLoader loader, ConnectServiceAdapter adapter)
    {
        this.loader = loader;
        this.adapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        try
        {
            // Clearing the field back to empty brings the FAQ card back.
            if (s.length() > 0)
            {
                loader.activity.views.faqButton.setVisibility( View.GONE );
            }
            else
            {
                loader.activity.views.faqButton.setVisibility( View.VISIBLE );
            }

            // Filtering completes later; SearchFilterListener updates the list and the empty hint
            // then.
            adapter.filter.filter(s, new SearchFilterListener(this));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }
}
