/*
 * Handles the back of a flipping card, where a VIN is entered for the currently selected car
 * package. onCreateView binds the views, resolves the package through showPackage and wires three
 * controls. The settings icon flips the card. The find button opens the last picture-service HTML
 * page by name. The save button validates the VIN and then starts a PictureService download,
 * stores the value, or clears the stored value. Each flip is a FLIP_CARD broadcast from
 * sendFlipBroadcast, and when a download starts the flip is deferred until onResult. The handlers
 * rely on carPackage having been set by showPackage.
 */
package app.frontpage.swipe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.App;
import app.carmodel.AppPrefs;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.PictureCallback;
import app.carmodel.download.PictureService;
import app.download.AppStorage;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;

public class VinSettingsFragment extends Fragment implements PictureCallback {

    public View rootView;
    public VinViews views;
    /**
     * This intent is built on the first flip and reused for every later broadcast.
     */
    public Intent flipIntent;
    /**
     * Resolved by showPackage. It supplies the VIN pattern, the key for the stored value, and the
     * package id used in tracking labels.
     */
    public ContentPackage carPackage;

    public VinSettingsFragment()
    {
        this.views = new VinViews();
    }

    public final void sendFlipBroadcast()
    {
        // Hiding the keyboard is guarded separately, so the broadcast below is still sent if this
        // fails. vinInput is null before onCreateView.
        try{

            if(views.vinInput != null){
                App.hideKeyboard(views.vinInput.getWindowToken());
            }

        }catch(Throwable t){
            t.printStackTrace();
        }

        if(flipIntent == null){

            flipIntent = new Intent();
            flipIntent.setAction("FLIP_CARD");
            flipIntent.putExtra("FLIP_CARD_NEW_FRAGMENT", "NEW_FRAGMENT_FRONT");
            flipIntent.putExtra("FLIP_CARD_SPIN_LEFT", true);

        }

        App.appContext.sendBroadcast(flipIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            rootView = inflater.inflate(R.layout.fragment_back, container, false);
            views.settingsIcon = rootView.findViewById(R.id.ic_vin_settings);
            views.vinInput = rootView.findViewById(R.id.vin_input);
            views.errorText = rootView.findViewById(R.id.vin_invalid);
            views.findButton = rootView.findViewById(R.id.vin_find);
            views.saveButton = rootView.findViewById(R.id.vin_save);
            views.progressBar = rootView.findViewById(R.id.pictureServiceProgressBar);
            views.overlay = rootView.findViewById(R.id.progressOverlayView);

            // The application context is cast to GTKApp to get the selected car. If the cast
            // fails, the fallback text view below is returned.
            GTKApp activity = (GTKApp)App.appContext;
            final ContentManager manager = activity.getSelectedCar();

            // This runs after the views are bound, so the stored VIN can be written into the
            // input.
            showPackage(manager);

            views.settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        VinSettingsFragment.requestFlip(VinSettingsFragment.this);

                    }catch(Throwable t){
                        t.printStackTrace();
                    }

                }
            });

            final TrackingManager tracker = TrackingManager.getInstance();

            views.findButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Lists the files whose names end in html in the dm folder under the
                        // selected car's basePath, then opens the last one in sorted order. With
                        // a.html and b.html it opens dm/b.html. A missing folder (list returns
                        // null) or an empty one throws here; the exception is caught and nothing
                        // opens.
                        File folder = new File(manager.basePath, "dm");
                        FilenameFilter filter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith("html");
                            }
                        };

                        String[] htmlFiles = folder.list(filter);
                        Arrays.sort(htmlFiles);

                        Intent i;

                        // Tablets use ContentAreaActivity and phones use ContentViewActivity. Both
                        // receive the relative path in CONTENT_FILE.
                        if(App.isTablet()){
                            i = new Intent(v.getContext(), ContentAreaActivity.class);
                        }else{
                            i = new Intent(v.getContext(), ContentViewActivity.class);
                        }

                        i.putExtra("CONTENT_FILE", "dm" + File.separator + htmlFiles[htmlFiles.length - 1]);
                        VinSettingsFragment.this.getActivity().startActivity(i);

                        // The event is tracked after the activity has started, so a failure here
                        // does not stop the navigation.
                        tracker.trackEvent(EventCategory.Click, UserAction.UsePictureService,
                                ScreenType.Home, ContentSource.PictureServicePicture,
                                "'\"packageid\":\"" + carPackage.name + "\"'");

                    } catch (Throwable t){
                        t.printStackTrace();
                    }

                }
            });


            views.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The input is uppercased before any check, so the length and pattern
                        // tests see the normalized text.
                        String fin = views.vinInput.getText().toString();

                        fin = fin.toUpperCase();

                        if (fin != null && fin.length() != 0) {

                            // Availability is checked before the length, so an unavailable service
                            // reports that error even for a malformed VIN.
                            if (!((GTKApp) App.appContext).isPictureServiceAvailable()) {
                                views.errorText.setText(R.string.pictureServiceNotAvailable);
                                views.errorText.setVisibility(View.VISIBLE);
                                return;

                            }

                            // Only 17-character input is accepted. Any other length shows the
                            // invalid-VIN error and tracks an Invalid event without flipping the
                            // card.
                            if(fin.length() == 17){

                                fin = fin.replaceAll("O","0");
                                fin = fin.replaceAll("Q","0");
                                fin = fin.replaceAll("I", "1");

                                // The pattern comes from the car package, so a VIN that fits one
                                // package can be rejected as incompatible for another.
                                if(!fin.matches(carPackage.pictureServiceVinPattern)){

                                    views.errorText.setText(R.string.pictureServiceVinIncompatible);
                                    views.errorText.setVisibility(View.VISIBLE);

                                    tracker.trackEvent(EventCategory.Invalid, UserAction.LoadPictureService,
                                            ScreenType.Home, ContentSource.PictureServicePicture,
                                            "'\"packageid\":\"" + carPackage.name + "\"'");

                                    return;
                                }

                                // The picture file is named after the normalized VIN. Whether it
                                // exists decides between downloading and simply saving the value.
                                File filDestination = new File(AppStorage.instance.getPictureDir(), fin);

                                // A download shows the progress bar and overlay and makes the
                                // settings icon unclickable until the request ends. The handler
                                // returns without flipping, because onResult flips when the
                                // service reports back.
                                if(!filDestination.exists()){

                                    PictureService picService =
                                            new PictureService(VinSettingsFragment.this, carPackage.name);

                                    views.errorText.setVisibility(View.INVISIBLE);
                                    views.progressBar.setVisibility(View.VISIBLE);
                                    views.overlay.setVisibility(View.VISIBLE);
                                    views.settingsIcon.setClickable(false);

                                    picService.execute(fin);

                                    tracker.trackEvent(EventCategory.Success, UserAction.LoadPictureService,
                                            ScreenType.Home, ContentSource.PictureServicePicture,
                                            "'\"packageid\":\"" + carPackage.name + "\"'");

                                    return;

                                }else{

                                    // The picture already exists, so only the VIN is remembered
                                    // for this package before the card flips.
                                    AppPrefs.getInstance().putUserFin(carPackage.name, fin);

                                }

                            }else{

                                views.errorText.setText(R.string.pictureServiceVinInvalid);
                                views.errorText.setVisibility(View.VISIBLE);

                                tracker.trackEvent(EventCategory.Invalid, UserAction.LoadPictureService,
                                        ScreenType.Home, ContentSource.PictureServicePicture,
                                        "'\"packageid\":\"" + carPackage.name + "\"'");

                                return;
                            }

                        } else {

                            // Empty input clears the saved VIN. The preference is removed, a
                            // picture-service-delete-action broadcast is sent and a Delete event
                            // is tracked. When no VIN was stored, none of this happens.
                            String currentFin = AppPrefs.getInstance().getUserFin(carPackage.name);

                            if(currentFin != null){

                                File pictureDir = AppStorage.instance.getPictureDir();
                                File filCurrentVin = new File(pictureDir, currentFin);

                                AppPrefs.getInstance().removeUserFin(carPackage.name);

                                Intent deletePicture = new Intent();
                                deletePicture.setAction("picture-service-delete-action");
                                VinSettingsFragment.this.getActivity().sendBroadcast(deletePicture);

                                tracker.trackEvent(EventCategory.Delete, UserAction.LoadPictureService,
                                        ScreenType.Home, ContentSource.PictureServicePicture,
                                        "'\"packageid\":\"" + carPackage.name + "\"'");

                            }

                            // The progress bar and overlay are hidden in both empty-input cases
                            // before the flip below.
                            views.progressBar.setVisibility(View.INVISIBLE);
                            views.overlay.setVisibility(View.INVISIBLE);

                        }

                        // This is reached only when the picture already existed or the input was
                        // empty. Every other path has already returned.
                        sendFlipBroadcast();

                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            });


            return rootView;

        }catch (Throwable t) {
            System.gc();
            t.printStackTrace();

            try {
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

    /**
     * Looks the package up in the car store by the manager's content id. It then fills the input
     * with the VIN stored for that package name, or clears it. A null manager leaves carPackage
     * unchanged. The input is touched only once onCreateView has bound it, and failures are
     * printed and ignored.
     */
    public void showPackage(ContentManager manager) {

        if (manager != null) {

            try {
                carPackage = ((GTKApp) App.appContext).getCarStore().getPackage(manager.contentId);

                String fin = AppPrefs.getInstance().getUserFin(carPackage.name);

                if(views.vinInput!=null){

                    if(fin!=null){
                        views.vinInput.setText(fin);
                    }else{
                        views.vinInput.setText("");
                    }
                }

            } catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    /**
     * This is the static entry used by the settings icon, and it only delegates to
     * sendFlipBroadcast.
     */
    public static void requestFlip(VinSettingsFragment fragment) {
        fragment.sendFlipBroadcast();
    }

    /**
     * Called when the PictureService request finishes. The progress bar and the overlay are
     * hidden. The card flips whether the request succeeded or failed.
     */
    @Override
    public void onResult(String[] results)
    {

        views.progressBar.setVisibility(View.GONE);
        views.overlay.setVisibility(View.GONE);
        // Making the icon clickable again undoes the lock set when the download started.
        views.settingsIcon.setClickable(true);

       sendFlipBroadcast();

       // A toast appears only when the first result equals ERROR in any letter case. Null or empty
       // results show nothing extra.
       if(results!=null&&results.length>0&&results[0].equalsIgnoreCase("ERROR")){

           try{
               Toast.makeText(this.getContext(), R.string.techErrorOnPicServiceJsonFetch, Toast.LENGTH_LONG).show();
           }catch (Throwable t){
               t.printStackTrace();
           }

       }
    }

    /**
     * Holds the view references bound in onCreateView. All fields stay null until then.
     */
    public static class VinViews implements Serializable
    {
        public TextView errorText;
        public EditText vinInput;
        public ImageView settingsIcon;
        public TextView findButton;
        public TextView saveButton;
        public ProgressBar progressBar;
        public View overlay;
    }

}
