/*
 * Shows one swipe card with a title and a thumbnail, and opens a target when the card is tapped.
 * onCreateView reads the title, the thumbnail file path and the target from the fragment's
 * arguments. onClick then sends targets that start with http to an external viewer and passes any
 * other target to the hosting NavigationActivity. If building the view throws, a plain text view
 * with an error message is shown instead.
 */
package app.frontpage.swipe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.NavigationActivity;

import com.porsche.de.goodtoknow.R;

import java.util.Objects;

public class UrlCardFragment extends ClickableFragment {

    /**
     * These view references are set in onCreateView and are null until then.
     */
    public UrlViews views;
    /**
     * The target is read from the arguments in onCreateView and stays null if that key is missing.
     */
    public String targetUrl;

    public UrlCardFragment()
    {
        this.views = new UrlViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            views.rootView = inflater.inflate(R.layout.content_swipe_view_fragment_layout, container, false);
            // The fragment itself handles clicks, so a tap anywhere on the card reaches onClick.
            views.rootView.setOnClickListener(this);
            views.titleView = views.rootView.findViewById(R.id.title_view);
            views.thumbView = views.rootView.findViewById(R.id.thumb_image_view);

            views.titleView.setText(getArguments().getString("title-bundle-key"));

            // decodeFile returns null when the path is null or cannot be decoded, and a null
            // bitmap leaves the thumbnail empty instead of throwing.
            Bitmap bmp = BitmapFactory.decodeFile(getArguments().getString("thumb-path-bundle-key"));
            views.thumbView.setImageBitmap(bmp);

            targetUrl = getArguments().getString("target-url-bundle-key");

            return views.rootView;

        }catch (Throwable t) {
            System.gc();
            t.printStackTrace();

            // Fallback chain: the localized error text first. If that also fails, for instance
            // when no context is attached, the message of the original throwable is shown.
            try{
                Context context = this.getContext();

                TextView tv = new TextView(context);
                tv.setText(context.getText(R.string.techErrorOnViewCreate));
                return tv;

            }catch (Throwable tt){
                tt.printStackTrace();
                TextView tv = new TextView(getContext());
                tv.setText(t.getMessage());
                return tv;
            }

        }
    }

    @Override
    public void onClick(View v) {

        try{

            // The prefix check matches both http and https addresses. Anything else goes to the
            // in-app content view.
            if(targetUrl.startsWith("http")){
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(targetUrl));
                startActivity(i);
            }else{
                ((NavigationActivity)Objects.requireNonNull(getActivity())).openContentView(null, targetUrl);
            }

        }catch (Throwable t){
            t.printStackTrace();
        }

    }

    public static class UrlViews
    {
        public TextView titleView;
        public ImageView thumbView;
        public View rootView;
    }
}
