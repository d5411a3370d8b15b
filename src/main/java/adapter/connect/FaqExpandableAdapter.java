/*
 * Expandable-list adapter for one FAQ category: each group is a question row and has exactly one
 * child, a WebView rendering that question's answer HTML. Questions and answers come from
 * FaqContent for the category type given to the constructor, and the StringArrayFilter is built
 * over the answers. The question labels read the filter's matchedTerms to highlight hits in red.
 * Group rows also style their indicator icon through applyGroupIndicator, according to the list's
 * expansion state.
 */
package adapter.connect;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.carmodel.download.FaqContent;
import app.search.StringArrayFilter;

import com.porsche.de.goodtoknow.R;

/**
 * Adapter to display question and answers for FAQ
 */
public class FaqExpandableAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Indexed in parallel with answers; getGroupCount uses answers.length, so questions needs at
     * least as many entries for every group to get its label.
     */
    public String[] questions;

    public String[] answers;

    public StringArrayFilter filter;

    public Context context;

    public FaqExpandableAdapter(Context context, int type) {
        this.context=context;
        answers = FaqContent.INSTANCE.getAnswers(type);
        questions = FaqContent.INSTANCE.getQuestions(type);
        // The filter gets its own array from a second getAnswers call rather than the answers
        // field.
        filter = new StringArrayFilter(FaqContent.INSTANCE.getAnswers(type));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has a single child, so childPosition is ignored and the group's answer is
        // returned.
        return answers[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group, this is always 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        WebView contentWebView;
        try {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.content_webview, null);
            }

            contentWebView = convertView.findViewById(R.id.contentWebView);
            ViewGroup.MarginLayoutParams params =  (ViewGroup.MarginLayoutParams) contentWebView.getLayoutParams();
            // Layout margins are raw pixels, not dp, so the visible inset varies with screen
            // density.
            params.leftMargin = 15;
            params.rightMargin = 15;
            contentWebView.setLayoutParams(params);
            // Loaded without a base URL like the phone FAQ, so '#' and '%' in answers stay text.
            contentWebView.loadDataWithBaseURL(null, answers[groupPosition], "text/html; charset=utf-8", "UTF-8", null);

            return convertView;
        } catch (Throwable e) {
            System.gc();
            e.printStackTrace();

            // Any failure replaces the row with a TextView showing the localized error text; if
            // even that fails, the exception message is shown instead.
            try {
                Context ctx = convertView.getContext();
                TextView errorLbl = new TextView(ctx);
                errorLbl.setText(ctx.getText(R.string.techErrorOnViewCreate));
                return errorLbl;
            } catch (Throwable e1) {
                e1.printStackTrace();

                TextView errorLbl = new TextView(convertView.getContext());
                errorLbl.setText(e.getMessage());
                return errorLbl;
            }

        }

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return answers.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.connect_faq_list_item, null);
        }

        ImageView icon = v.findViewById(R.id.question_icon);
        TextView label = v.findViewById(R.id.question_label);

        String title = questions[groupPosition];

        if (label != null) {
            // The label text is set anew on every call, which clears a highlight left over from
            // the row's previous question.
            label.setText(title);
        }

        // Each matching term rebuilds the span from the plain question, so only the last matching
        // term in matchedTerms stays red.
        if(filter.matchedTerms.size() >0) {
            for (String match : filter.matchedTerms) {
                // title is overwritten with its lowercase form; offsets found in it are applied to
                // the question in its original case below.
                title = title.toLowerCase();
                match = match.toLowerCase();
                if (title.contains(match)) {
                    int start = title.indexOf(match);
                    int end = match.length() + start;

                    if(filter.usedFuzzyMatch && title.contains(" ")) {
                        // A hit ending at the title's end counts as a whole word: for "carplay app
                        // car" and "car", the search moves from 0 to 12, end 15 equals the length,
                        // and the span covers the last word.
                        if(title.startsWith(match) && title.charAt(end) != ' ') {

                            // Example: title "carplay car", match "car": start 0, end 3, char at 3
                            // is 'p', so the search moves on to start 8, end 11. If no later
                            // whole-word hit exists, the first hit at the start is kept.
                            while((end < title.length() && title.charAt(end) != ' ')  || (start > 0 && title.charAt(start-1) != ' ')) {
                                int next = title.indexOf(match, end);
                                if (next < 0) {
                                    start = 0;
                                    end = match.length();
                                    break;
                                }
                                start = next;
                                end = match.length() + start;
                            }

                        }
                    }

                    Spannable highlight = new SpannableString(questions[groupPosition]);
                    highlight.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    label.setText(highlight, TextView.BufferType.SPANNABLE);
                }
            }
        }

        // The indicator is only styled when the parent is an ExpandableListView, since that is
        // where the expansion state is read.
        if(parent instanceof ExpandableListView && icon != null) {
            applyGroupIndicator(((ExpandableListView)parent).isGroupExpanded(groupPosition), icon);
        }


        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows report themselves as not selectable, so the list fires no child click for
        // them.
        return false;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Rotates and colors the indicator icon depending on whether its group is expanded.
     */
    public void applyGroupIndicator(boolean isExpanded, ImageView icon) {
        // Expanded groups get the icon turned 180 degrees and drawn white on a filled circle;
        // collapsed ones get it unrotated, in the backgroundText colour on a thin grey circle. The
        // tint list set at the end applies to whichever background was chosen.
        try {
            ColorStateList stateList;

            if (isExpanded) {
                icon.setRotation(180);
                icon.setColorFilter(context.getResources().getColor(R.color.white));
                icon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_filled));
                stateList = context.getResources().getColorStateList(R.color.cardview_dark_background);
            } else {
                icon.setRotation(0);
                icon.setColorFilter(context.getResources().getColor(R.color.backgroundText));
                icon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_thin_grey));
                stateList = context.getResources().getColorStateList(R.color.backgroundText);
            }

            icon.setBackgroundTintList(stateList);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
