/*
 * Shows the FAQ on phones as a single expandable list backed by a FaqAdapter. Each text change in
 * the search field filters every section of the adapter with the new query, including an empty
 * one. A FaqFilterListener bound to the adapter and the section index receives the results.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ExpandableListView;

import app.carmodel.FaqBaseFragment;
import adapter.connect.FaqAdapter;
import adapter.connect.FaqFilterListener;

import com.porsche.de.goodtoknow.R;

public class ConnectFAQPhoneActivity extends FaqBaseFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			// Set the content of the activity to use the connect_faq_phone_layout.xml layout file
			setContentView(R.layout.connect_faq_phone_layout);

			ExpandableListView list = (ExpandableListView) findViewById(R.id.faq_content_list);
			FaqAdapter adapter = new FaqAdapter(this);

			list.setAdapter(adapter);

			EditText searchInput = (EditText) findViewById(R.id.faq_search_input);
			// Only onTextChanged does anything; the other two callbacks are left empty.
			searchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					try {
						// Each section is filtered separately, so each one reports its own results
						// to its own listener.
						for (int section = 0; section < adapter.sections.length; section ++) {
							final int finalSection = section;
							// define a filter listener for the filter operation to get the results
							adapter.sections[section].filter(s.toString(), new FaqFilterListener(adapter, finalSection));
						}
					} catch (Throwable t) {
						// A failure in one pass is printed and stops the loop, so the remaining
						// sections keep their previous filter state until the next keystroke.
						t.printStackTrace();
					}
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
