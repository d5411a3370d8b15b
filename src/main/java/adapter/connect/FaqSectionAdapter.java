/*
 * ArrayAdapter for the FAQ section list: the base class fills each row's text from the values
 * array, and getView then sets the row's section_icon according to its position.
 */
package adapter.connect;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.porsche.de.goodtoknow.R;

/**
 * Adapter to handle sections in faqs
 */
public class FaqSectionAdapter extends ArrayAdapter<String> {

    public Context context;

    public FaqSectionAdapter(Context context, int layoutResource, int id,  String[] values) {
        super(context, layoutResource, id, values);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The row layout passed to the constructor needs a view with id section_icon, or icon is
        // null and setImageDrawable throws.
        View sectionVw = super.getView(position, convertView, parent);
        ImageView icon = sectionVw.findViewById(R.id.section_icon);
        int drawableId = R.drawable.faq_sec_icon_general;
        Resources resources;

        // Icons are tied to positions, not to the section strings: 0 general, 1 usage, 2
        // management, 3 trouble, 4 other, and any position past 4 falls back to the general icon.
        // Reordering the values array therefore needs this switch changed too.
        switch (position) {
            case 0: {
                resources = context.getResources();
                break;
            }
            case 1: {
                resources = context.getResources();
                drawableId = R.drawable.faq_sec_icon_usage;
                break;
            }
            case 2: {
                resources = context.getResources();
                drawableId = R.drawable.faq_sec_icon_management;
                break;
            }
            case 3: {
                resources = context.getResources();
                drawableId = R.drawable.faq_sec_icon_trouble;
                break;
            }
            case 4: {
                resources = context.getResources();
                drawableId = R.drawable.faq_sec_icon_other;
                break;
            }
            default: {
                resources = context.getResources();
                break;
            }
        }

        icon.setImageDrawable(resources.getDrawable(drawableId));

        return sectionVw;
    }
}
