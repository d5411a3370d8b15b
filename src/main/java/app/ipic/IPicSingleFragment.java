/*
 * Shows one interactive picture in a dialog. onCreate starts an ImageLoadTask that reads hotspot
 * dots from "<thumbDest>.json" and the bitmap from "<thumbDest>.png" through the selected car's
 * ContentManager, while onCreateView builds the IPicView container. When the task finishes,
 * onPostExecute stores the result in loadedImage and calls buildPointOverlay. That method fills
 * ipicView with an InteractivePointsView, passes the hotspots to ipicView, sizes the dialog window
 * to the image and starts a pulsing alpha animation on the dots. onPause saves ipicView's zoom and
 * popup state, and onResume rebuilds the overlay and then restores that zoom.
 */
package app.ipic;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.App;
import app.carmodel.download.ContentManager;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.IpicDictionary;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class IPicSingleFragment extends DialogFragment {

    /**
     * Log tag for this fragment, also returned by the static getTag for use inside the inner task.
     */
    public String tag = "IPicSingleFragment";

    /**
     * Set in onCreate to the application's selected car; doInBackground reads the hotspot dots
     * from it.
     */
    public ContentManager dictionary = null;

    /**
     * Base path from the "IPIC_THUMB_DEST" argument; appending ".png" or ".json" gives the image
     * and dot file paths.
     */
    public String thumbDest;

    /**
     * Result of ImageLoadTask. Index i of points, labels and destinations describes the same
     * hotspot, and points are in pixels of the possibly downscaled bitmap.
     */
    public class LoadedImage {

        public Bitmap image;
        public PointF[] points;
        public String[] labels;
        public String[] destinations;

    }

    // View, Image and State
    public IPicView ipicView;
    /**
     * Stays null until onPostExecute receives a non-null result; onResume rebuilds the overlay
     * only once it is set.
     */
    public LoadedImage loadedImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call defaults
        super.onCreate(savedInstanceState);

        // Read the arguments
        Bundle args = this.getArguments();
        // The fragment must be created with an arguments Bundle, as IPicView does for nested
        // pictures, or this line throws.
        thumbDest = args.getString("IPIC_THUMB_DEST");

        // Log/Info
        Log.i(tag, new StringBuilder("onCreate with Arg(").append(thumbDest).append(")").toString());

        // init Dictionary
        dictionary = ((GTKApp) App.appContext).getSelectedCar();

        // Init object
        final String imageDest = thumbDest + ".png";
        final String dictionaryDest = thumbDest + ".json";

        ImageLoadTask t = new ImageLoadTask();

        // init Task
        try {
            // Task parameters by position: 0 is the dot file, 1 the image, and 2 the screen width
            // in pixels as text, which caps the bitmap width (for example "1080").
            t.execute(new String[]{dictionaryDest, imageDest, Integer.toString(getResources().getDisplayMetrics().widthPixels)});
        } catch (Exception e) {
            // Error
            Log.e(tag, new StringBuilder("Error loading image. ")
                  .append(e.getMessage()).toString());
            // A failure here is only logged, so loadedImage stays null and no overlay is built.
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Normally the IPicView is returned. If any Throwable occurs, a TextView with a localized
        // error text is returned instead, or the raw exception message if even that fails.
        View result = null;

        try {

            // Bundle given to this Fragment
            Bundle args = this.getArguments();
            String thumbDest = args.getString("IPIC_THUMB_DEST");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The ".png" path is stored in the view only as its ipicFile name for tracking; the
            // bitmap itself arrives later through buildPointOverlay.
            ipicView = new IPicView(this, (AppCompatActivity) getActivity(), thumbDest + ".png");

            ipicView.setLayoutParams(params);
            ipicView.setBackgroundResource(R.color.white);
            // Over a page on phones the picture takes the focus, and so the back key, from the page view.
            ipicView.setFocusableInTouchMode(true);
            ipicView.requestFocus();

            result = ipicView;
        } catch (Throwable e) {
            System.gc();
            e.printStackTrace();
            try {
                Context context = getContext();
                TextView res = new TextView(context);
                res.setText(context.getText(R.string.techErrorOnViewCreate));
                result = res;
            } catch (Throwable e1) {
                e1.printStackTrace();
                TextView res = new TextView(getContext());
                res.setText(e.getMessage());
                result = res;
            }
        }

        return result;
    }

    /**
     *  Image Loader
     */
    public class ImageLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] Object) {

            LoadedImage result = null;
            // execute was given a single String[] as its varargs array, so the Object[] here is
            // that array.
            String[] aStrings = (String[]) Object;
            try {

                result = new LoadedImage();

                // With fewer than two paths, the task returns an empty LoadedImage, and
                // buildPointOverlay then adds a points view with no image and no hotspots.
                if (aStrings.length < 2) return result;

                // sChild is the image path at index 1 and sChild2 the dot file at index 0.
                String sChild = aStrings[1];
                String sChild2 = aStrings[0];

                float width;

                ContentManager car = dictionary;
                IPicSingleFragment.this.getActivity().getApplicationContext();
                // The number of loaded dots sets the length of all three parallel arrays.
                IpicDictionary.Dot[] points_loaded = car.loadDots(sChild2);
                IpicDictionary.Dot loaded;
                PointF[] points = new PointF[points_loaded.length];
                String[] labels = new String[points_loaded.length];
                String[] destinations = new String[points_loaded.length];

                try {
                    // Decoding starts at sample size 1, and decodeSampledBitmapFromResource
                    // doubles it on OutOfMemoryError.
                    result.image = decodeSampledBitmapFromResource(sChild, 1);

                    if (aStrings.length > 2) {
                        // Images wider than the screen keep their aspect ratio, e.g. a 2000x1500
                        // bitmap with wMax 1080 gives hMax = 1080*1500/2000 = 810; narrower images
                        // are left as decoded.
                        int wMax = Integer.parseInt(aStrings[2]);
                        if (result.image.getWidth() > wMax) {
                            int hMax = wMax * result.image.getHeight() / result.image.getWidth();
                            result.image = Bitmap.createScaledBitmap(result.image, wMax, hMax, true);
                        }
                    }

                    // The longer image side is the reference length: each coordinate has 5
                    // subtracted, is divided by 500 and scaled by that side. E.g. with width 1080,
                    // x 255 gives 250/500*1080 = 540.
                    width = Math.max(result.image.getHeight(), result.image.getWidth());
                    for (int i = 0; i < points_loaded.length; i++) {
                        loaded = points_loaded[i];
                        labels[i] = loaded.getLabel();
                        destinations[i] = loaded.getDest();

                        float x = (loaded.getX() - 5F) / 500F * width;
                        float y = (loaded.getY() - 5F) / 500F * width;

                        points[i] = new PointF(x, y);
                    }

                    result.destinations = destinations;
                    result.labels = labels;
                    result.points = points;

                } catch (OutOfMemoryError e) {
                    // Error
                    Log.v(getTag(IPicSingleFragment.this), "HIER IST KEIN RESULT");
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                // MemoryError or other Throwable
                t.printStackTrace();
                // Any other failure, including a null bitmap reaching getWidth, makes the result
                // null, which onPostExecute ignores.
                result = null;
            }
            return result;

        }

        @Override
        public void onPostExecute(Object Object) {

            LoadedImage result = (LoadedImage) Object;
            // On a null result nothing changes and no overlay is built.
            if (result != null) {

                try {
                    loadedImage = result;
                    IPicSingleFragment.this.buildPointOverlay();
                } catch (Throwable t) {
                    //MemoryError
                    t.printStackTrace();
                }
            }
        }

        /**
         * Opens a new stream from the selected car on each call and decodes it with the given
         * inSampleSize. On OutOfMemoryError it calls itself with a doubled scale (1, 2, 4, ...),
         * and each doubling quarters the decoded pixel count.
         */
        public final Bitmap decodeSampledBitmapFromResource(String sChild, int imageScale) {

            InputStream iStream = null;
            Bitmap bitmap2 = null;

            try {
                
                try {
                    iStream = ((GTKApp) App.appContext).getSelectedCar().openContentStream(sChild);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int scale = imageScale;
                Log.v(IPicSingleFragment.this.tag, "SCALE: " + scale);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                bitmap2 = BitmapFactory.decodeStream(iStream, null, options);

            } catch (OutOfMemoryError e) {
                // Retry with a doubled sample size
                bitmap2 = this.decodeSampledBitmapFromResource(sChild, imageScale * 2);

            }
            
            return bitmap2;
        }

    }

    // Builds the Interaction Point
    public final InteractivePointsView buildPointOverlay() {

        // Returned as null if creating the points view throws.
        InteractivePointsView points = null;

        try {

            // Clearing the children first lets onResume call this again without stacking a second
            // overlay.
            ipicView.removeAllViews();

            points = new InteractivePointsView(getActivity());
            // This starting alpha is soon replaced by the animation below.
            points.setPointAlpha(0.6F);

            if (loadedImage != null) {

                // Set Image
                if (loadedImage.image != null) {
                    points.setImageBitmap(loadedImage.image);
                }

                // SetPoints
                if (loadedImage.points != null) {
                    points.setInteractivePoints(loadedImage.points);
                }

                // SetLabels and Dest
                if (loadedImage.points != null && loadedImage.labels != null && loadedImage.destinations != null) {
                    // ipicView gets hotspot data only when all three arrays are present, so after
                    // an OutOfMemoryError in the loop the image shows with no tappable hotspots.
                    ipicView.setInteractivePoints(loadedImage.points, loadedImage.labels, loadedImage.destinations);
                }

            }

            // Add View !
            ipicView.addView(points);
            // The points view becomes the only child of ipicView, which IPicView's hit tests read
            // as child 0.
            ipicView.setListner(points);

            // The window is sized only when the fragment is shown as a dialog.
            if (getDialog() != null) {

                try {

                    int height = getResources().getDisplayMetrics().heightPixels;
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int y, x;
                    float imageRatio;
                    // Landscape fits the height and portrait fits the width. E.g. with a 1600x900
                    // image and a 1080 px screen side, landscape gives y 918 and x =
                    // 1600/(900/918) = 1632, while portrait gives x 918 and y = 900/(1600/918) =
                    // 516. A null bitmap throws here, and the window then keeps its default size.
                    if (App.isLandscape(getContext())) {

                        // Fill 85% of the height
                        y = (int) (0.85F * height);
                        imageRatio = ((float) loadedImage.image.getHeight()) / y;

                        // Now calculate width to match ratio
                        x = (int) (loadedImage.image.getWidth() / imageRatio);

                    } else {

                        // Fill 85% of the width
                        x = (int) (0.85F * width);
                        imageRatio = ((float) loadedImage.image.getWidth()) / x;

                        // Now calculate height to match ratio
                        y = (int) (loadedImage.image.getHeight() / imageRatio);

                    }

                    // Use the dialog's window, or the activity's window if there is no dialog
                    Window basedOn = this.getDialog() == null ? getActivity().getWindow() : getDialog().getWindow();

                    // Window.setLayout takes pixel sizes, matching the display metrics used above.
                    basedOn.setLayout(x, y);

                } catch (Throwable t) {
                    // Ignore
                    t.printStackTrace();
                }
            }

            // The dot alpha pulses between 0.1625 and 0.65. The animator sets the "pointAlpha"
            // property through setPointAlpha, fading in over 2479 ms and back out, repeating
            // without end.
            float alphaMax = 0.65f;
            float alphaMin = alphaMax / 4F;
            long duration = 2479;

            final ObjectAnimator alpic_anim = ObjectAnimator.ofFloat(points, "pointAlpha", alphaMin, alphaMax);
            alpic_anim.setDuration(duration);
            alpic_anim.setInterpolator(new DecelerateInterpolator(0.9F));
            alpic_anim.setRepeatCount(ObjectAnimator.INFINITE);
            alpic_anim.setRepeatMode(ObjectAnimator.REVERSE);
            alpic_anim.start();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return points;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Pausing before onCreateView has run leaves no view state to save.
        if (this.ipicView == null) return;

        // The popup is dismissed only while the picture is on screen.
        if (this.ipicView.isShown()) {

            this.ipicView.dismissPopup();

        }

        // The zoom state is kept so onResume can restore it after rebuilding the overlay.
        this.savedScale = this.ipicView.scale;
        this.savedOffsetX = this.ipicView.offsetX;
        this.savedOffsetY = this.ipicView.offsetY;

    };

    // Zoom state saved on pause and restored on resume
    public float savedScale = 0F;
    public float savedOffsetX = 0;
    public float savedOffsetY = 0;

    @Override
    public void onResume() {

        super.onResume();

        // Build Overlay
        if (loadedImage != null && ipicView != null) {

            // buildPointOverlay first clears the children, so the zoom saved in onPause is
            // reapplied only after the rebuild.
            buildPointOverlay();
            ipicView.restoreZoom(savedScale, savedOffsetX, savedOffsetY);
            
        }

        Log.i(tag, "onResume()");

    };

    /**
     * Static accessor so the inner task can read the outer fragment's tag in its log calls.
     */
    public static String getTag(IPicSingleFragment fragment) {
        return fragment.tag;
    }

    // Builds the dialog shown by this fragment
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build Dialog
        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        // requestFeature must be called before the window content is set, which is why it runs
        // here while the dialog is built.
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The content behind the dialog is dimmed by only 20 percent.
        window.setDimAmount(0.2F);

        return dialog;
    }

}
