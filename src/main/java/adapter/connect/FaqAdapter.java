/*
 * Feeds a two-level FAQ list in which each section title is a group, its questions are the
 * children, and each question's answer HTML sits in a WebView beneath it. The constructor fills
 * groups from FaqContent and keeps a copy in originalGroups. FaqFilterListener later swaps single
 * entries of groups for filtered question arrays, records hitCounts and asks the list to redraw.
 * getChildView reads each section's StringArrayFilter to colour matched terms red, and records
 * opened questions in expandedItems so that recycled rows show the right state. Group rows pick an
 * icon by position and show a count only while their section has hits.
 */
package adapter.connect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.carmodel.download.FaqContent;
import app.search.StringArrayFilter;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import java.util.ArrayList;

public class FaqAdapter extends BaseExpandableListAdapter {

    /**
     * Cached views of one section header row, stored as the row's tag so findViewById runs only
     * when the row is first inflated.
     */
    public static class FaqGroupHolder {

        public RelativeLayout sectionLayout;
        public ImageView icon;
        public TextView label;
        public TextView searchHits;
        public ImageView decorator;
    }

    /**
     * Cached views of one question row; answerView holds the answer and is hidden while the row is
     * collapsed.
     */
    public static class FaqChildHolder {

        public ImageView questionIcon;
        public TextView questionLabel;
        public WebView answerView;
    }

    public Context context;
    /**
     * For each section, the title paired with the questions now shown; an entry is replaced
     * whenever a search filters that section.
     */
    public Pair<String, String[]>[] groups;
    /**
     * Unfiltered entries, used to restore a section when its filter has no results.
     */
    public Pair<String, String[]>[] originalGroups;
    /**
     * One filter per section, built over that section's questions; its matchedTerms and
     * usedFuzzyMatch drive highlighting.
     */
    public StringArrayFilter[] sections;
    /**
     * Keys of opened questions in the form section_child, e.g. "2_5"; they name positions in the
     * list as currently shown, not question texts.
     */
    public ArrayList<String> expandedItems = new ArrayList<>();
    /**
     * Search hits per section, five slots indexed by group position and written by
     * FaqFilterListener.
     */
    public int[] hitCounts = new int[]{0, 0, 0, 0, 0};

    /**
     * When expanded, shows the answer and turns the arrow 180 degrees onto a filled dark circle
     * with a white tint; when collapsed, hides it and resets the arrow to an unrotated thin grey
     * circle. A failure while loading resources is logged, and the row keeps whatever state it had
     * reached.
     */
    public final void applyExpandedState(boolean enabled, final FaqChildHolder holder) {

        try {

            if (enabled) {
                holder.answerView.setVisibility(View.VISIBLE);

                holder.questionIcon.setRotation(180.0f);
                holder.questionIcon.setColorFilter(context.getResources().getColor(R.color.white));
                holder.questionIcon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_filled));
                holder.questionIcon.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));

            } else {
                holder.answerView.setVisibility(View.GONE);

                holder.questionIcon.setRotation(0.0f);
                holder.questionIcon.setColorFilter(context.getResources().getColor(R.color.backgroundText));
                holder.questionIcon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_thin_grey));
                holder.questionIcon.setBackgroundTintList(context.getResources().getColorStateList(R.color.backgroundText));
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public FaqAdapter(Context context) {

        this.context = context;
        // Both arrays get one slot per title, so group positions and section indexes line up.
        groups = new Pair[FaqContent.INSTANCE.titles.length];
        sections = new StringArrayFilter[FaqContent.INSTANCE.titles.length];

        for (int i = 0; i < FaqContent.INSTANCE.titles.length; i++) {

            sections[i] = new StringArrayFilter(FaqContent.INSTANCE.getQuestions(i));

            groups[i] = new Pair<String, String[]>(
                    FaqContent.INSTANCE.titles[i],
                    FaqContent.INSTANCE.getQuestions(i)
            );
        }

        // clone copies only the array, but the filter listener replaces whole Pair entries rather
        // than editing them, so this copy keeps the unfiltered pairs.
        originalGroups = groups.clone();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads the current question array, which may be filtered.
        return groups[groupPosition].second[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, final View convertView, ViewGroup parent) {

        View view = convertView;

        try {

            // Expansion key for this position, matched against expandedItems.
            final String key = groupPosition + "_" + childPosition;

            final FaqChildHolder holder;

            // Inflates and builds the holder only for a fresh row; a recycled row already carries
            // its holder as its tag.
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // layout for this view did not exist
                view = infalInflater.inflate(R.layout.connect_faq_phone_section_content_list_item, null);

                // create view holder
                holder = new FaqChildHolder();
                holder.questionLabel = (TextView) view.findViewById(R.id.question_label);
                holder.questionIcon = (ImageView) view.findViewById(R.id.question_icon);
                holder.answerView = (WebView) view.findViewById(R.id.answer_view);

                view.setTag(holder);
            } else {
                holder = (FaqChildHolder) view.getTag();
            }

            // Sets plain text first; the highlighting below may replace it with a spanned copy.
            holder.questionLabel.setText(groups[groupPosition].second[childPosition]);

            // The answer is looked up in the unfiltered content by the shown question's index there.
            String answer = FaqContent.INSTANCE.answers[groupPosition].get(FaqContent.INSTANCE.questions[groupPosition].indexOf(groups[groupPosition].second[childPosition]));

            // The answer lookup just above throws when the shown text is missing from the
            // unfiltered questions, because indexOf then gives -1; the outer catch turns that into
            // an error row. The HTML is loaded as UTF-8 with no base URL.
            holder.answerView.loadDataWithBaseURL(null, answer, "text/html; charset=utf-8", "UTF-8", null);

            // A new client is set on each bind and replaces the one from the row's previous use.
            holder.answerView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        context.startActivity(i);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // Hands the finished WebView to the shared helper before the default
                        // handling runs.
                        app.util.FileUtil.pageLoaded(view);
                        super.onPageFinished(view, url);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Highlighting runs only while the section's filter holds matched terms.
            if (this.sections[groupPosition].matchedTerms.size() > 0) {

                // Each matching term rebuilds the label from the plain question text, so only the
                // last term found in it stays highlighted.
                for (String term : this.sections[groupPosition].matchedTerms) {

                    // Case is ignored by lowercasing both the question and the term.
                    String original = groups[groupPosition].second[childPosition].toLowerCase();
                    String textToSearch = term.toLowerCase();

                    if (original.contains(textToSearch)) {

                        int result = original.indexOf(textToSearch);
                        int end = result + textToSearch.length();

                        // For fuzzy matches in questions of more than one word, the code tries to
                        // put the highlight on an occurrence that stands as a whole word.
                        if (this.sections[groupPosition].usedFuzzyMatch && original.contains(" ")) {

                            // The first occurrence is kept when the question does not start with
                            // the term, or when a space already follows it there. Example:
                            // "carplay car fix" with the term "car" starts with it and has 'p' at
                            // index 3, so the loop runs.
                            if (!original.startsWith(textToSearch) || original.charAt(end) == ' ') {

                            } else {

                                // move on to an occurrence that stands as a whole word
                                while (true) {

                                    // Skips to the next occurrence when the current one is not
                                    // followed by a space, or not preceded by one. If none is
                                    // found, the first occurrence at the start is kept. When the
                                    // term ends the string, charAt throws and the catch below
                                    // handles it.
                                    if (original.charAt(end) != ' ' || (result > 0 && original.charAt(result - 1) != ' ')) {
                                        // Continuing the example, searching from index 3 finds
                                        // "car" at 8 with end 11; a space follows it and a space
                                        // precedes it, so the loop stops and 8 to 11 is
                                        // highlighted.
                                        result = original.indexOf(textToSearch, end);
                                        if (result < 0) {
                                            result = 0;
                                            end = textToSearch.length();
                                            break;
                                        }
                                        end = result + textToSearch.length();
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }

                        Spannable s = new SpannableString(groups[groupPosition].second[childPosition]);
                        // Red span over result to end, exclusive at both edges, so text inserted
                        // at either edge would not take the colour.
                        s.setSpan(new ForegroundColorSpan(Color.RED), result, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.questionLabel.setText(s, TextView.BufferType.SPANNABLE);
                    }
                }
            }

            // A recycled row can still show the previous item's state, so visibility is matched to
            // expandedItems only where the two disagree.
            if (holder.answerView.getVisibility() == View.VISIBLE && !this.expandedItems.contains(key)) {
                applyExpandedState(false, holder);
            } else if (holder.answerView.getVisibility() != View.VISIBLE && this.expandedItems.contains(key)) {
                applyExpandedState(true, holder);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        TrackingManager tracking = TrackingManager.getInstance();

                        // Logs the section title and the question as shown, formatted as a quoted
                        // key-value string.
                        tracking.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.FAQ, ContentSource.FAQ,
                                "'\"faqtopic\":" + "\"" + groups[groupPosition].first + "\",\"faqtitle\":\"" + holder.questionLabel.getText().toString() +
                                        "\"'");

                        // Toggles based on the answer's current visibility, then records the
                        // outcome so that a later bind restores it.
                        applyExpandedState(holder.answerView.getVisibility() == View.GONE, holder);

                        if (holder.answerView.getVisibility() == View.VISIBLE) {
                            expandedItems.add(key);
                        } else {
                            expandedItems.remove(key);
                        }

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // return the entire view
            return view;

        } catch (Throwable ex) {

            // On any failure a garbage collection is requested and a plain TextView with an error
            // message replaces the row.
            System.gc();

            ex.printStackTrace();

            try {

                Context context = view.getContext();

                TextView text = new TextView(context);
                text.setText(context.getText(R.string.techErrorOnViewCreate));

                return text;

            } catch (Throwable ex2) {

                ex2.printStackTrace();

                // If even the message resource fails, the exception's own text is shown.
                TextView text = new TextView(view.getContext());
                text.setText(ex.getMessage());

                return text;
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups[groupPosition].second.length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition].first;
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, final View convertView, ViewGroup parent) {

        View view = convertView;
        final FaqGroupHolder holder;

        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // layout for this view did not exist
            view = infalInflater.inflate(R.layout.connect_faq_section_list_item, null);

            // The header background is set once, at inflation; recycled rows keep it.
            view.setBackgroundColor(context.getResources().getColor(R.color.faqHeader));

            // create view holder
            holder = new FaqGroupHolder();
            holder.sectionLayout = (RelativeLayout) view.findViewById(R.id.section_layout);
            holder.searchHits = (TextView) view.findViewById(R.id.section_search_hits);
            holder.decorator = (ImageView) view.findViewById(R.id.section_decorator);
            holder.label = (TextView) view.findViewById(R.id.section_label);
            holder.label.setTextColor(context.getResources().getColor(R.color.white));
            holder.icon = (ImageView) view.findViewById(R.id.section_icon);

            view.setTag(holder);
        } else {
            holder = (FaqGroupHolder) view.getTag();
        }

        // Icons follow section order for positions 0 to 4; any later section reuses the general
        // icon.
        switch (groupPosition) {

            case 0:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_general));
                break;
            case 1:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_usage));
                break;
            case 2:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_management));
                break;
            case 3:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_trouble));
                break;
            case 4:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_other));
                break;
            default:
                holder.icon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.faq_sec_icon_general));
                break;
        }

        // MULTIPLY with white leaves the drawable's own colours unchanged.
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);

        // Each bind sets a new listener, which replaces the old one. It flips the decorator on
        // every touch event it receives, not only on taps, and returns false so the list still
        // gets the touch and can expand the group.
        holder.sectionLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {

                    if (holder.decorator.getVisibility() != View.VISIBLE) {
                        holder.decorator.setVisibility(View.VISIBLE);
                    } else {
                        holder.decorator.setVisibility(View.INVISIBLE);
                    }

                    // Stretches the decorator to the height of the touched layout.
                    holder.decorator.setMinimumHeight(v.getHeight());

                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                return false;
            }
        });

        holder.label.setText(groups[groupPosition].first);
        // The count is the number of questions now in the section; it is visible only when the
        // last search found hits there.
        holder.searchHits.setText(String.valueOf(groups[groupPosition].second.length));

        if (this.hitCounts[groupPosition] > 0) {

            holder.searchHits.setVisibility(View.VISIBLE);

        } else {
            holder.searchHits.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
