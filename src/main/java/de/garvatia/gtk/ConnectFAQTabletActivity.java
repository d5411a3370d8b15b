/*
 * Shows the FAQ on tablets in two panes: a table-of-contents list of section titles and an
 * expandable list holding the selected section. One FaqExpandableAdapter per section is built up
 * front. Tapping a section highlights its row, swaps that section's adapter into the content list
 * and installs a group-click listener that tracks opened questions and updates the group icon.
 * Typing in the search field filters every section adapter. When a filter completes, its answers
 * are replaced by the matches, the questions are rebuilt to follow them, and the section's
 * hit-count badge in the table of contents is updated.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.carmodel.FaqBaseFragment;
import adapter.connect.FaqExpandableAdapter;
import adapter.connect.FaqSectionAdapter;
import app.carmodel.download.FaqContent;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

public class ConnectFAQTabletActivity extends FaqBaseFragment
{
	/**
	 * -1 means no section has been tapped yet, so no row highlight needs clearing; after a tap it
	 * holds that row's position.
	 */
	public int selectedSection = -1;
	public FaqViews views;

	/**
	 * Indexed by table-of-contents position; each adapter keeps its own filtered state, so a
	 * search stays applied when the user switches sections.
	 */
	public FaqExpandableAdapter[] sectionAdapters;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			// Set the content of the activity to use the connect_faq_tablet_layout.xml layout file
			setContentView(R.layout.connect_faq_tablet_layout);

			views = new FaqViews();
			views.tocList = (ListView) findViewById(R.id.faq_toc);
			views.contentList = (ExpandableListView) findViewById(R.id.faq_content_view);
			views.searchInput = (EditText) findViewById(R.id.faq_search_input);

			ArrayAdapter<String> tocAdapter = new FaqSectionAdapter(
				this,
				R.layout.connect_faq_section_list_item,
				R.id.section_label,
				FaqContent.INSTANCE.titles
			);

			views.tocList.setAdapter(tocAdapter);

			sectionAdapters = new FaqExpandableAdapter[FaqContent.INSTANCE.titles.length];

			// Each adapter is given its section index, which later selects that section's
			// questions and answers in FaqContent.
			for (int i = 0; i < tocAdapter.getCount(); i ++) {
				sectionAdapters[i] = new FaqExpandableAdapter(this, i);
			}

			views.tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
				{
					try {
						// Clears the highlight on the previous row when it is on screen. getChildAt
						// uses the index among visible children, so the first visible position is
						// subtracted.
						View activeSection = selectedSection >= 0 ? parent.getChildAt(selectedSection - parent.getFirstVisiblePosition()) : null;
						if (activeSection != null) {
							((ImageView) activeSection.findViewById(R.id.section_decorator)).setVisibility(View.INVISIBLE);
							activeSection.setBackgroundColor(getResources().getColor(R.color.white));
						}

						((ImageView) view.findViewById(R.id.section_decorator)).setVisibility(View.VISIBLE);
						view.setBackgroundColor(getResources().getColor(R.color.background_tablet));

						// Read from the tapped row and captured for the tracking event in the
						// group-click listener.
						final String sectionTitle = ((TextView) view.findViewById(R.id.section_label)).getText().toString();

						views.contentList.setAdapter(sectionAdapters[position]);
						views.contentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long groupId)
							{
								try {
									TextView questionLabel = v.findViewById(R.id.question_label);
									if (questionLabel != null) {
										final String questionTitle = questionLabel.getText().toString();
										TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Select, ScreenType.FAQ, ContentSource.FAQ,
											"'\"faqtopic\":\"" + sectionTitle + "\",\"faqtitle\":\"" + questionTitle + "\"'");
									}

									ImageView icon = v.findViewById(R.id.question_icon);
									if (icon != null) {
										// Passes whether the icon is currently unrotated, so the
										// adapter can set the indicator from the state it has now.
										sectionAdapters[position].applyGroupIndicator(icon.getRotation()==0.0f, icon);
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}

								// Returning false leaves the click unconsumed, so the list still
								// runs its own expand or collapse.
								return false;
							}
						});

						// Recorded last so the next tap clears this row's highlight.
						selectedSection = position;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});

			views.searchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					try {
						for (int section = 0; section < sectionAdapters.length; section ++) {
							FaqExpandableAdapter sectionAdapter = sectionAdapters[section];
							// Copied into a local because the filter callback runs later and needs
							// a value that does not change.
							int position = section;
							sectionAdapter.filter.filter(s, new Filter.FilterListener() {
								@Override
								public void onFilterComplete(int count)
								{
									// Null results leave the answers and questions from the
									// previous filter in place.
									if (sectionAdapter.filter.results != null) {
										sectionAdapter.answers = new String[sectionAdapter.filter.results.size()];
										sectionAdapter.answers = sectionAdapter.filter.results.toArray(sectionAdapter.answers);
										// The questions follow the matched answers, so each group keeps its own question.
										sectionAdapter.questions = new String[sectionAdapter.answers.length];
										for (int i = 0; i < sectionAdapter.answers.length; i++) {
											// Each question is found by the matched answer's index
											// in the full list; for example, a match equal to
											// answer 2 of this section takes question 2.
											sectionAdapter.questions[i] = FaqContent.INSTANCE.questions[position].get(FaqContent.INSTANCE.answers[position].indexOf(sectionAdapter.answers[i]));
										}
										sectionAdapter.notifyDataSetChanged();
									}

									// The badge row is found by visible child index, the same way
									// as the section highlight; a row off screen has no badge to set.
									View hitRow = views.tocList.getChildAt(position - views.tocList.getFirstVisiblePosition());
									if (hitRow == null) {
										return;
									}
									TextView sectionHit = hitRow.findViewById(R.id.section_search_hits);
									// The badge shows only when there are matches and the search
									// text is not empty. Three matches display "3", and clearing
									// the search hides every badge even though all answers then
									// match.
									if (sectionAdapter.answers.length != 0 && views.searchInput.getText().length() != 0) {
										sectionHit.setText(String.valueOf(sectionAdapter.answers.length));
										sectionHit.setVisibility(View.VISIBLE);
									} else {
										sectionHit.setVisibility(View.INVISIBLE);
									}
								}
							});
						}
					} catch (Throwable t) {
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

	/**
	 * Holds the views looked up once in onCreate for use in the listeners.
	 */
	public static class FaqViews
	{
		public EditText searchInput;
		public ListView tocList;
		public ExpandableListView contentList;
	}
}
