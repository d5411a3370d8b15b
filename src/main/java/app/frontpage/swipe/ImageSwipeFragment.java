/*
 * Shows one picture page from a file path given in the arguments, with an optional scale type. A
 * tap hands the high resolution copy, or the picture itself when no such copy exists, to an
 * external image viewer through a FileProvider content URI.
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.porsche.de.goodtoknow.R;

import java.io.File;

public class ImageSwipeFragment extends ClickableFragment {

    public ImageHolder holder = new ImageHolder();
    public String imagePath;

    @Override
    public void onClick(View v) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            FragmentActivity activity = getActivity();
            if (activity != null && getContext() != null) {

                try {
                    // prefer the high resolution variant when it exists
                    File file = new File(imagePath.substring(0, imagePath.length() - 5) + "_hires.jpeg");
                    if (!file.exists()) {
                        file = new File(imagePath);
                    }
                    // The authority must match the FileProvider declared for the app; a file
                    // outside its configured paths makes getUriForFile throw, and that is only
                    // printed.
                    Uri uri = FileProvider.getUriForFile(activity, getContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(uri, "image/*");
                    // Lets the viewer app read the content URI without any storage permission of
                    // its own.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Null until onCreateView reads the path from the arguments; FrontFragment's delete receiver
     * matches pages by this value.
     */
    public String getImagePath() {
        return imagePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        try {
            final View view = inflater.inflate(R.layout.image_swipe_view_fragment_layout, container, false);
            view.setOnClickListener(this);

            holder.imageView = view.findViewById(R.id.swipeImageView);

            // Set only for pages that FrontFragment marks, such as intcam pictures.
            if (getArguments().containsKey("image-scale-bundle-key")) {
                holder.imageView.setScaleType((ImageView.ScaleType) getArguments().getSerializable("image-scale-bundle-key"));
            }

            imagePath = getArguments().getString("image-path-bundle-key");

            if (imagePath != null) {
                // Decoded at full size on the calling thread; a file that cannot be decoded gives
                // null and an empty image view.
                Bitmap src = BitmapFactory.decodeFile(imagePath);
                holder.imageView.setImageBitmap(src);
            }
            return view;
        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                Context context = getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            } catch (Throwable t1) {
                t1.printStackTrace();
                TextView textView = new TextView(getContext());
                textView.setText(t.getMessage());
                return textView;
            }
        }
    }

    public static class ImageHolder {
        public ImageView imageView;
    }
}
