/*
 * A dialog fragment that lets the user pick a content package version for one car model and then
 * either download or open it. onCreate copies the model and display data from the arguments into a
 * CarSelectionBean. onCreateView wires the views, fills the version picker from the app's
 * ContentPackageManager, registers as its observer and requests a package update. A download tap
 * runs handleSelection, which checks network, roaming, free space and Wi-Fi before the disclaimer,
 * or hands a ready package to the host activity, and then logs tracking events. The help button
 * toggles a zoom animation of help images. Manager changes rebuild the picker list until
 * onDestroyView unregisters.
 */
package app.carmodel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.download.model2.ModelEntry;
import app.download.model2.CarSelectionBean;

import app.core.App;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.ContentPackageManager;
import app.carmodel.dialog.DisclaimerDialog;
import app.tracking.labels.CarSelectionButton;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.tracking.ScreenType;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import adapter.connect.CarModelAdapter;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.PackageVersionPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Picker selections arrive through onItemSelected to relabel the download button; manager
 * notifications arrive through update to rebuild the list.
 */
public class CarModelDownloadFragment extends DialogFragment implements PackageVersionPicker.ItemSelectedListener, Observer {

    /**
     * Assigned in onCreateView from the app's car store; the click handlers, update and
     * buildVersionItems all rely on onCreateView having run.
     */
    public ContentPackageManager downloadManager = null;
    /**
     * Model key from the arguments; used both to filter packages and to look up the displayed
     * title.
     */
    public String model;
    public CarView carView;
    public CarSelectionBean selectionBean;
    public ImageView howToImage;
    public ImageView howToOverlay;
    public TextView helpButton;
    public TextView downloadButton;
    public TextView modelText;
    public PackageVersionPicker versionPicker;
    public FrameLayout howToArea;
    /**
     * Holds the same view as carView once that is found; hidden while the help area is shown and
     * shown again when help is closed.
     */
    public View carPlaceholder;

    /**
     * Only two package states lead anywhere: available starts the checks for a download, ready
     * opens the package. Any other state, such as a download in progress, does nothing here. The
     * checks run in order: connected and not roaming, enough free space, then Wi-Fi. Only a Wi-Fi
     * connection leads straight to the disclaimer; mobile data first asks through a dialog whose
     * OK shows it.
     */
    public static void handleSelection(final CarModelDownloadFragment fragment) {
        // With no selected element the method returns without doing anything.
        ModelEntry modelInfo = fragment.versionPicker.getSelectedElement();
        if (modelInfo != null) {
            String packageName = modelInfo.label;
            ContentPackage download = fragment.downloadManager.getPackage(packageName);
            if (download != null) {
                if (download.getState().equals(ContentPackage.DownloadState.PGDownloadStateAvailable)) {
                    boolean needDisclaimer = false;
                    try {
                        // Roaming is treated like having no connection, so it falls to the else
                        // branch below even when the device is online.
                        if(((GTKApp) App.appContext).isNetworkConnected() && !((GTKApp) App.appContext).isRoaming()){
                            // Too little storage ends the flow with a dialog that fills the
                            // package size and the free space into the message text.
                            if (!download.hasEnoughSpace()) {
                                String message = String.format(fragment.getResources().getString(R.string.no_free_space_body), download.getSizeText(), download.getFreeSpaceText());
                                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

                                builder.setTitle(fragment.getResources().getString(R.string.no_free_space_title));
                                builder.setMessage(message);
                                builder.setCancelable(false);
                                builder.setPositiveButton(fragment.getResources().getString(R.string.OK), null);
                                builder.create().show();
                            } else {
                                if (((GTKApp) App.appContext).isWifiConnected()){
                                    needDisclaimer = true;
                                } else {
                                    // Mobile data: OK shows the disclaimer through
                                    // DisclaimerClickListener, Cancel uses
                                    // EmptyDialogClickListener; the dialog cannot be cancelled by
                                    // tapping outside it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                                    builder.setTitle(fragment.getResources().getString(R.string.noWifiConnectionTitle));
                                    String message = fragment.getResources().getString(R.string.warning_no_wifi);
                                    builder.setMessage(message);
                                    builder.setCancelable(false);
                                    builder.setNegativeButton(fragment.getResources().getString(R.string.cancel), new EmptyDialogClickListener(fragment));
                                    builder.setPositiveButton(fragment.getResources().getString(R.string.OK), new DisclaimerClickListener(fragment, download));
                                    builder.create().show();
                                }
                            }
                        } else {
                            // Roaming is tested first, so a roaming device sees the roaming
                            // message rather than the no-internet one.
                            if(((GTKApp) App.appContext).isRoaming()){
                                fragment.showMessageDialog(R.string.roaming_title,R.string.roaming_body);
                            } else {
                                fragment.showMessageDialog(R.string.no_internet_title,R.string.no_internet_body);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // needDisclaimer is set only on the Wi-Fi path. The disclaimer is shown after
                    // the try, so an exception while showing it is not caught here. showDisclaimer
                    // also dismisses this dialog.
                    if (needDisclaimer) {
                        fragment.showDisclaimer(download);
                    }
                } else if (download.isReady()) {
                    fragment.dismiss();
                    Log.i(CarModelDownloadFragment.class.toString(), "Opening model: " + packageName);
                    ((BaseFragment.CarModelNavigator) fragment.getActivity()).openPackage(packageName, true);
                }
            } else {
                // A selected label unknown to the manager is only logged.
                Log.w(CarModelDownloadFragment.class.toString(), "Package " + packageName + " not found");
            }
        }
    }

    /**
     * Help images are loaded only when a view holds no drawable; the help button's back branch
     * clears them, so each new help view loads them again. The car view is then swapped for the
     * help area, and both images scale from 1x to 2x over 3000 ms at a linear rate. Fill-after
     * keeps the 2x size once the zoom is done.
     */
    public static void startHelpAnimation(final CarModelDownloadFragment fragment) {
        if (fragment.howToImage.getDrawable() == null) {
            try {
                fragment.howToImage.setImageResource(R.drawable.help_photo_base);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (fragment.howToOverlay.getDrawable() == null) {
            try {
                fragment.howToOverlay.setImageResource(R.drawable.help_photo_overlay);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        fragment.carPlaceholder.setVisibility(View.INVISIBLE);
        fragment.howToArea.setVisibility(View.VISIBLE);
        ScaleAnimation zoomAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, 1, 0.0f, 1, 1.0f);
        zoomAnimation.setDuration(3000);
        zoomAnimation.setInterpolator(new LinearInterpolator());
        zoomAnimation.setFillAfter(true);
        fragment.howToImage.startAnimation(zoomAnimation);
        // Both images run this one Animation instance; the listener attached here lets
        // OverlayFadeListener fade the overlay in when the zoom ends.
        zoomAnimation.setAnimationListener(new OverlayFadeListener(fragment));
        fragment.howToOverlay.startAnimation(zoomAnimation);
    }

    /**
     * Returns one ModelEntry per package of the current model, in the order getPackagesForModel
     * gives. When the manager holds no packages at all, it shows a toast and returns an empty
     * list. A manager that has packages but none for this model returns an empty list without a
     * toast.
     */
    public final List<ModelEntry> buildVersionItems() {
        List<ModelEntry> packages = new ArrayList();
        if (downloadManager.packagesByName.size() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_downloads_for_model), Toast.LENGTH_SHORT).show();
        } else {
            for (ContentPackage download : downloadManager.getPackagesForModel(model)) {
                ModelEntry modelInfo = new ModelEntry(download.name, download.modelYearText, download.wkd, download.sublabel);
                packages.add(modelInfo);
            }
        }
        return packages;
    }

    /**
     * The index is checked against the adapter's item count before the entry is read; the download
     * button is then relabelled for that entry's package label.
     */
    @Override
    public void onItemSelected(int selected) {
        try {
            if (versionPicker.getVersionSelectionAdapter().getItemCount() > selected) {
                ModelEntry itemInfo = versionPicker.getVersionSelectionAdapter().getModel(selected);
                if (itemInfo != null) {
                    updateDownloadButton(itemInfo.label);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds a dialog from two string resource ids; it cannot be cancelled from outside and has
     * one OK button that only closes it.
     */
    public final void showMessageDialog(int titleId, int bodyId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(titleId));
        builder.setMessage(getResources().getString(bodyId));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.OK), null);
        builder.create().show();
    }

    /**
     * This dialog is dismissed first, then DisclaimerDialog opens with the package name under
     * "uniqueName" and the tag "DISCLAIMER". If getFragmentManager returns null, nothing is shown.
     */
    public final void showDisclaimer(final ContentPackage download) {
        dismiss();
        DisclaimerDialog disclaimer = new DisclaimerDialog();
        Bundle arguments = new Bundle();

        arguments.putString("uniqueName", download.name);
        disclaimer.setArguments(arguments);

        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            disclaimer.show(manager, "DISCLAIMER");
        }

    }

    /**
     * Static bridges: onUpdateFinished calls versionItemsOf, and DisclaimerClickListener calls
     * showDisclaimerFor.
     */
    public static List versionItemsOf(CarModelDownloadFragment fragment) {
        return fragment.buildVersionItems();
    }

    public static void showDisclaimerFor(CarModelDownloadFragment fragment, ContentPackage download) {
        fragment.showDisclaimer(download);
    }

    /**
     * Arguments must be present. Missing int or float keys read as 0 and a missing string as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        model = arguments.getString("model");
        selectionBean = new CarSelectionBean(
                model,
                arguments.getString("name"),
                arguments.getInt("picId"),
                arguments.getInt("grayId"),
                arguments.getInt("videoId")
        );
        // The caller supplies the screen position and margin. x is later overwritten with the root
        // view's width in the post from onCreateView.
        Point screenPosition = new Point();
        screenPosition.x = arguments.getInt("screenX");
        screenPosition.y = arguments.getInt("screenY");
        selectionBean.position = screenPosition;
        selectionBean.margin = arguments.getFloat("margin");
    }

    /**
     * Any failure while building the view is caught and replaced by a TextView with an error text,
     * so the error shows in the dialog instead of being thrown from here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        try {
            View root = inflater.inflate(R.layout.car_model_download, container, false);
            ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView);
            ViewGroup modelsInfoArea = (ViewGroup) root.findViewById(R.id.modelsInfoArea);
            carView = (CarView) root.findViewById(R.id.carModelImage);
            howToArea = (FrameLayout) root.findViewById(R.id.howToFindArea);
            howToImage = (ImageView) root.findViewById(R.id.howToImage);
            howToOverlay = (ImageView) root.findViewById(R.id.howToImageOverlay);
            modelText = (TextView) root.findViewById(R.id.textViewModel);
            versionPicker = (PackageVersionPicker) root.findViewById(R.id.wkdChooser);
            helpButton = (TextView) root.findViewById(R.id.helpButton);
            downloadButton = (TextView) root.findViewById(R.id.downloadOpenModel);
            final ScrollView sv = scrollView;
            // Add tracking accessibility
            downloadButton.setContentDescription(CarSelectionButton.CAR_SELECTION_DOWNLOAD_BUTTON.name());
            helpButton.setContentDescription(CarSelectionButton.CAR_SELECTION_HELP_BUTTON.name());
            versionPicker.setContentDescription(CarSelectionButton.CAR_SELECTION_PICKER.name());

            // Must be assigned before the model title lookup and buildVersionItems below, which
            // both read it.
            downloadManager = ((GTKApp) App.appContext).getCarStore();
            if (carView != null) {
                final View finalRoot = root;
                carPlaceholder = carView;
                try {
                    // Posted so the root width is read on a later pass of the UI thread, not
                    // during inflation when the view has no size yet. The video start is posted
                    // once more so it runs after the bean has been applied.
                    carView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                selectionBean.position.x = finalRoot.getWidth();
                                carView.setCarSelectionBean(selectionBean);
                                carView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            carView.fadeOutThenPlayVideo();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable t1) {
                    t1.printStackTrace();
                }
            }
            modelText.setText(downloadManager.getModelTitle(model));
            // buildVersionItems runs twice here, once to fill the adapter and once for the count.
            // With six or more versions the picker shows its filter input; with five or fewer it
            // hides it.
            final CarModelAdapter adapter = new CarModelAdapter(getActivity(), buildVersionItems());
            versionPicker.setAdapter(adapter);
            versionPicker.setOnItemSelectedListener(this);
            versionPicker.setInputVisibility(buildVersionItems().size() >= 6);
            LinearLayout rootLayout = (LinearLayout) root.findViewById(R.id.commonlayout);
            // The first layout pass is skipped. Every later pass scrolls the scroll view to the
            // bottom and puts focus on the picker's filter input.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public boolean firstLayout = true;

                @Override
                public void onGlobalLayout() {
                    if (!firstLayout) {
                        sv.fullScroll(View.FOCUS_DOWN);
                        versionPicker.getWkdFilterInput().requestFocus();
                    } else {
                        firstLayout = false;
                    }
                }
            });
            // The help area starts hidden; startHelpAnimation makes it visible.
            howToArea.setVisibility(View.GONE);
            // Registering before the update request lets changes reported by the manager reach
            // update(); onDestroyView removes this registration.
            downloadManager.addObserver(this);
            // Both failure callbacks are ignored. On finish, the lists are replaced only when the
            // item count changed, so a refresh with the same number of items keeps the old
            // entries.
            downloadManager.requestPibUpdate(new ContentPackageManager.UpdateListener() {
                @Override
                public void onLegalPackageFailed() {
                }

                @Override
                public void onPibFailed() {
                }

                @Override
                public void onUpdateFinished() {
                    final List modelItems = versionItemsOf(CarModelDownloadFragment.this);
                    if (adapter.getItemCount() != modelItems.size()) {
                        adapter.allModels = adapter.visibleModels = modelItems;
                        adapter.notifyDataSetChanged();
                        adapter.notifyDataSetChanged();
                    }
                }
            }, true);


            // handleSelection runs first, then the tap is tracked by the package's state: ready
            // logs Select, in progress logs OpenPackageBeforeFinished, and available or
            // content-lost logs StartDL.
            downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        App.hideKeyboard(v.getWindowToken());
                        handleSelection(CarModelDownloadFragment.this);
                        ModelEntry packageData = versionPicker.getSelectedElement();
                        if(packageData != null){
                            String packageName = packageData.label;
                            ContentPackage download = downloadManager.getPackage(packageName);
                            TrackingManager tracker = TrackingManager.getInstance();
                            // The label is a quoted JSON fragment: for package name P it reads
                            // '"packageid":"P"', including the outer single quotes.
                            if(download.isReady()){
                                tracker.trackEvent(
                                        EventCategory.Click,
                                        UserAction.Select,
                                        ScreenType.CarSelection,
                                        ContentSource.None,
                                        "'\"packageid\":\"" + download.name + "\"'"
                                );
                            }


                            // A package still downloading counts as opened before it finished; an
                            // available one as a download start.
                            if (download.isInProgress()) {
                                tracker.trackEvent(
                                        EventCategory.Click,
                                        UserAction.OpenPackageBeforeFinished,
                                        ScreenType.CarSelection,
                                        ContentSource.None,
                                        "'\"packageid\":\"" + download.name + "\"" + "'"
                                );
                            } else if (download.state == ContentPackage.DownloadState.PGDownloadStateAvailable || download.state == ContentPackage.DownloadState.PGDownloadStateContentLost) {
                                tracker.trackEvent(
                                        EventCategory.Click,
                                        UserAction.StartDL,
                                        ScreenType.CarSelection,
                                        ContentSource.None,
                                        "'\"packageid\":\"" + download.name + "\"" + "'"
                                );

                            }

                        }
                    }
                    catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            });
            // The button's current text picks the mode. While it reads helpCap, compared
            // case-insensitively, a tap starts the animation, tracks the model title with content
            // wkdhelp and switches the text to simpleBack. Any other text restores the car view,
            // hides and clears the help images and resets the text.
            helpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (helpButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.helpCap)) ) {
                            startHelpAnimation(CarModelDownloadFragment.this);
                            TrackingManager tracker = TrackingManager.getInstance();
                            tracker.trackEvent(
                                    EventCategory.Click,
                                    UserAction.Select,
                                    ScreenType.CarSelection,
                                    ContentSource.None,
                                    "'\"wkdselect\":\"" + downloadManager.getModelTitle(model) + "\",\"content\":\"wkdhelp\"'"
                            );
                            helpButton.setText(getResources().getString(R.string.simpleBack));
                            App.hideKeyboard(v.getWindowToken());
                        } else {
                            carPlaceholder.setVisibility(View.VISIBLE);
                            howToArea.setVisibility(View.INVISIBLE);
                            // Alpha 0 keeps the overlay hidden during the next zoom until
                            // OverlayFadeListener fades it in; the cleared drawables make
                            // startHelpAnimation load the images again.
                            howToOverlay.setAlpha(0.0f);
                            howToOverlay.setImageDrawable(null);
                            howToImage.setImageDrawable(null);
                            helpButton.setText(getResources().getString(R.string.helpCap));
                        }
                    }
                    catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            });

            return root;
        } catch (Throwable t2) {
            // Calls System.gc() and logs before the fallback, which shows the localized error text
            // or, if that also throws, the raw exception message.
            System.gc();
            t2.printStackTrace();
            Context ctx = null;
            try {
                ctx = getContext();
                TextView text = new TextView(ctx);
                text.setText(ctx.getText(R.string.techErrorOnViewCreate));
                return text;
            } catch (Throwable t3) {
                t3.printStackTrace();
                TextView text = new TextView(getContext());
                text.setText(t2.getMessage());
                return text;
            }
        }
    }

    /**
     * Unregisters from the manager so it no longer calls update() on this fragment once its views
     * are gone; any error is only logged.
     */
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            downloadManager.deleteObserver(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Window changes, including the 0.2 dim, are wrapped so that a failure is logged and the
     * dialog is still returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        try {
            dialog.getWindow().setSoftInputMode(16);
            dialog.getWindow().setDimAmount(0.2f);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return dialog;
    }

    /**
     * The car view is faded back in before anything else. When both a target fragment and an
     * activity exist, the target's onActivityResult gets the target request code, a fixed result
     * code and the activity's intent. super.onDismiss runs last.
     */
    @Override
    public void onDismiss(DialogInterface d) {
        try {
            try {
                if (carView != null) {
                    carView.fadeIn(false);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!(getTargetFragment() == null || getActivity() == null)) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1338, getActivity().getIntent());
            }
            super.onDismiss(d);
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
    }

    /**
     * The button is first reset to clickable with the download text. A ready package switches it
     * to the open text and the open content description. A name the manager does not know leaves
     * the current text and makes the button unclickable.
     */
    public final void updateDownloadButton(String packageName) {
        ContentPackage download = downloadManager.getPackage(packageName);
        if (download != null) {
            String stateText = getResources().getString(R.string.download);
            String buttonText = stateText;
            downloadButton.setClickable(true);
            downloadButton.setText(buttonText);
            if (download.isReady()) {
                buttonText = getResources().getString(R.string.open);
                String buttonContentDescription = CarSelectionButton.CAR_SELECTION_OPEN_BUTTON.name();
                downloadButton.setContentDescription(buttonContentDescription);
                downloadButton.setText(buttonText);
            }
        } else {
            Log.w(CarModelDownloadFragment.class.toString(), "Package " + packageName + " not found");
            downloadButton.setClickable(false);
        }
    }

    /**
     * Hides the keyboard for the focused view. With no focused view the lookup throws, which is
     * logged, and super.onStop still runs.
     */
    @Override
    public void onStop() {
        try {
            App.hideKeyboard(getActivity().getCurrentFocus().getWindowToken());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Only notifications from downloadManager are handled. The list is rebuilt on the UI thread,
     * where the adapter is changed, and both allModels and visibleModels are set to the new list.
     */
    @Override
    public void update(Observable obs, Object info) {
        if (obs == downloadManager) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CarModelAdapter vsa = versionPicker.getVersionSelectionAdapter();
                        vsa.allModels = vsa.visibleModels = buildVersionItems();
                        vsa.notifyDataSetChanged();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }
}
