/*
 * Shows a map and a list of dealers near a place the user picks, either by typing a place or
 * postcode and pressing search, or by tapping the locate button to use the device position. Both
 * paths turn the input into a list of Address objects through Geocoder and meet in fetchDealers,
 * which starts a background DealerSearchTask whose result comes back on the UI thread into
 * placeDealerMarkers and updateDealerList. The map is attached as a child SupportMapFragment half
 * a second after the view is built, and map stays null until onMapReady, so map work before then
 * is skipped or caught. lastLocation is shared state: the location callback sets it, a text search
 * clears it, and marker placement uses it to add the user marker and widen the camera bounds.
 * Nearly every method catches Throwable and only prints the stack trace, so a failure leaves the
 * screen as it was instead of crashing.
 */
package app.carmodel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.core.App;
import adapter.connect.DealerListAdapter;
import app.carmodel.download.DealerLocator;
import app.core.carmodel.model.Dealer;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DealerLocatorFragment extends BaseFragment implements OnMapReadyCallback, TipListener {

    /**
     * Created in onCreateView and used by requestLocationUpdates to start updates and by onDestroy
     * to stop them.
     */
    public FusedLocationProviderClient locationClient;
    /**
     * The same high-accuracy request object is checked against the device settings in the locate
     * click handler and then passed to requestLocationUpdates.
     */
    public final LocationRequest locationRequest = new LocationRequest();
    /**
     * A null value means markers and camera bounds use dealer positions only and no user marker is
     * drawn.
     */
    public Location lastLocation = null;
    /**
     * Replaced in onCreateView by the callback that moves the camera; onDestroy unregisters
     * whichever instance is held here when it runs.
     */
    public LocationCallback locationCallback = new LocationCallback();
    /**
     * Stays null until onMapReady, so every method that draws on the map checks it first or relies
     * on the catch block.
     */
    public GoogleMap map;
    /**
     * Replaced with a new instance each time the delayed attach step in onCreateView runs.
     */
    public SupportMapFragment mapFragment = null;

    /**
     * Rebuilt by placeDealerMarkers on each search; the user location marker is never put here, so
     * only dealer markers map to a Dealer.
     */
    public Map<Marker, Dealer> dealerMarkers = new HashMap<Marker, Dealer>();
    /**
     * Cached so onCreateView inflates and wires listeners only once; later calls return the same
     * view hierarchy.
     */
    public View rootView = null;

    /**
     * Holder for the three views found in the layout; each may be null, and each setup step in
     * onCreateView checks its view before using it.
     */
    public static class Views {

        public EditText searchText;
        public ImageView locateButton;
        public ListView dealersList;
    }

    public Views views = new Views();

    /**
     * Inflates the layout once, builds the location callback, sets an empty list adapter,
     * schedules the map attach and wires the search field and locate button. If any step throws, a
     * plain TextView with an error text is returned in place of the layout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            long startTime = System.currentTimeMillis();

            if (rootView == null) {
                rootView = inflater.inflate(R.layout.dealer_locator, container, false);

                views.searchText = rootView.findViewById(R.id.searchText);
                views.locateButton = rootView.findViewById(R.id.locateButton);
                views.dealersList = rootView.findViewById(R.id.dealersList);

                // Google location and map initialization
                locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // Takes the first fix in the result, centers the camera on it at zoom 15, stores
                // it and reverse-geocodes it through searchByCoordinates. If map is still null or
                // the list is empty, the exception is caught and lastLocation is reset to null.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        try {

                            double my = locationResult.getLocations().get(0).getLatitude();
                            double mx = locationResult.getLocations().get(0).getLongitude();
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(my, mx), 15);
                            map.moveCamera(cameraUpdate);
                            lastLocation = locationResult.getLocations().get(0);
                            searchByCoordinates(my, mx);

                        } catch (Throwable e) {
                            lastLocation = null;
                            e.printStackTrace();
                        }
                    }
                };

                // The adapter starts with the values of dealerMarkers, which is empty on first
                // inflation; updateDealerList later refills this same adapter instance, so it must
                // stay the one set here.
                if (views.dealersList != null)
                    views.dealersList.setAdapter(new DealerListAdapter(getActivity(), R.layout.dealer_list, new ArrayList<Dealer>(dealerMarkers.values())));

                if (views.searchText != null) {
                    // The map attach is posted with a 500 ms delay. Any fragment already added at
                    // R.id.dealersMap is removed first so a stale one is not kept, then a new
                    // SupportMapFragment is added and getMapAsync registers this fragment to
                    // receive the map. commitAllowingStateLoss lets the commit run even after
                    // state was saved.
                    views.searchText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mapFragment = (SupportMapFragment) getParentFragmentManager().findFragmentById(R.id.dealersMap);
                                if (mapFragment != null && mapFragment.isAdded()) {
                                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                                    transaction.remove(mapFragment);
                                    transaction.commitAllowingStateLoss();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                mapFragment = new SupportMapFragment();
                                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                                transaction.add(R.id.dealersMap, mapFragment);
                                transaction.commitAllowingStateLoss();
                                mapFragment.getMapAsync(DealerLocatorFragment.this);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                }

                if (views.searchText != null) {
                    views.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // A search runs only when the app reports search as enabled and the
                            // action is IME_ACTION_SEARCH; returning false otherwise leaves the
                            // key to the editor's default handling.
                            if (((GTKApp) App.appContext).isSearchEnabled()) {
                               if (actionId == EditorInfo.IME_ACTION_SEARCH) {
									searchDealers();
									handled = true;
								}
                            }
                            return handled;
                        }
                    });
                }

                if (views.locateButton != null) {
                    // Checks the device location settings against locationRequest before asking
                    // for updates: on success updates start, and on a resolvable failure the
                    // system dialog for changing settings is shown. Both listeners are registered
                    // with the activity, so they are tied to its lifecycle.
                    views.locateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                // The list is empty only if the field is null; since the field is
                                // final and initialized, it normally holds one request.
                                ArrayList<LocationRequest> requests = new ArrayList<>();

                                LocationRequest locationRequest = DealerLocatorFragment.this.locationRequest;
                                if (locationRequest != null) {
                                    requests.add(locationRequest);
                                }

                                SettingsClient client = LocationServices.getSettingsClient(getActivity());
                                LocationSettingsRequest request = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).build();

                                // The check runs asynchronously and its outcome arrives through
                                // the success and failure listeners added below.
                                Task<LocationSettingsResponse> task = client.checkLocationSettings(request);

                                task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                        try {
                                            requestLocationUpdates();
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                FragmentActivity hostActivity = getActivity();
                                OnFailureListener failureListener = new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        try {
                                            if (e instanceof ResolvableApiException) {
                                                try {
                                                    // Prompt the user to change location settings
                                                    ResolvableApiException resolvable = (ResolvableApiException) e;

                                                    Activity activity = getActivity();
                                                    // The dialog is started for the host activity with
                                                    // request code 1000; any other failure type is
                                                    // ignored.
                                                    resolvable.startResolutionForResult(activity, 1000);

                                                } catch (IntentSender.SendIntentException sendEx) {
                                                    // Ignore the error.
                                                }
                                            }
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                };

                                // Register the failure listener bound to the activity's lifecycle
                                task.addOnFailureListener(hostActivity, failureListener);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            // Only logged when setup finished, because an exception jumps straight to the catch
            // block.
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("DealersearchFragment", "onCreateView() took: " + elapsedTime + "ms");

        } catch (Throwable e) {

            // The first fallback shows a localized error text; if building it throws as well, the
            // second fallback shows the raw exception message.
            System.gc();
            e.printStackTrace();
            try {
                Context context = getContext();
                TextView techErrorOnViewCreate = new TextView(context);
                techErrorOnViewCreate.setText(context.getText(R.string.techErrorOnViewCreate));
                return techErrorOnViewCreate;
            } catch (Throwable e2) {
                e2.printStackTrace();
                TextView errorView = new TextView(getContext());
                errorView.setText(e.getMessage());
                return errorView;
            }
        }
        return rootView;

    }

    /**
     * Clears lastLocation so the results depend on the typed place only, marks the locate button
     * active, geocodes the text and hands the result to fetchDealers. It runs only when the view
     * exists and the locate button is found.
     */
    public void searchDealers() {
        try {
            lastLocation = null;
            if (getView() != null) {
                ImageView locateButton = getView().findViewById(R.id.locateButton);
                if (locateButton != null) {
                    locateButton.setImageDrawable(getResources().getDrawable(R.drawable.dealerlocate_active));
                    EditText locationTextView = getView().findViewById(R.id.searchText);

                    try {
                        Geocoder geoCoder = new Geocoder(getActivity());
                        String postCodeName = locationTextView.getText().toString();

                        // The device's country code is appended after a space, e.g. "80331"
                        // with country "DE" becomes "80331 DE". At most one match is requested.
                        List<Address> postcodeAddressList = geoCoder.getFromLocationName(postCodeName + " " + Locale.getDefault().getCountry(), 1);
                        fetchDealers(postcodeAddressList);
                        // The tracking payload is a quoted JSON fragment with the raw search text
                        // placed in it as typed.
                        TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.EnterText, ScreenType.DealerSearch, ContentSource.None, "'\"searchstring\":\"" + locationTextView.getText().toString() + "\"'");
                    }
                    catch (Exception e) {
                        // Reached when geocoding or fetchDealers setup throws an Exception; the
                        // user sees a short error toast and the keyboard is still hidden below.
                        Log.e(DealerSearchFragment.class.toString(), "Error getting location from name", e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                    }

                    // Runs after the try block whether geocoding succeeded or not.
                    App.hideKeyboard(locationTextView.getWindowToken());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and above, when fine location is not granted, this only asks for the permission
     * with request code 963241 and returns; updates are started later through onAction. Below API
     * 23 the request goes straight to the location client. Nothing here stops updates before
     * onDestroy, so each new fix moves the camera and repeats the dealer search.
     */
    public void requestLocationUpdates() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (getActivity().checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (getActivity().shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // No rationale is shown, the permission is requested again.
                        getActivity().requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                963241);

                    } else {

                        // No explanation needed, we can request the permission.

                        getActivity().requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                963241);
                    }

                } else {
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
            } else {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the coordinates to at most one address, writes its locality into the search
     * field, tracks the locate event and passes the list to fetchDealers. It only runs when the
     * view exists and the locate button is found.
     */
    public final void searchByCoordinates(double lat, double lon) {
        try {
            if (getView() != null) {
                ImageView locateButton = getView().findViewById(R.id.locateButton);
                if (locateButton != null) {

                    locateButton.setImageDrawable(getResources().getDrawable(R.drawable.dealerlocate_active));

                    Geocoder geoCoder = new Geocoder(getActivity());
                    List<Address> addresses = null;

                    try {
                        addresses = geoCoder.getFromLocation(lat, lon, 1);

                        // With no address the text field and tracking are skipped, and
                        // fetchDealers then shows the no-dealers dialog for the empty list.
                        if (addresses.size() > 0) {

                            Address firstAddress = addresses.get(0);

                            EditText locationTextView = getView().findViewById(R.id.searchText);
                            if (locationTextView != null) {
                                locationTextView.setText(firstAddress.getLocality());
                                // The tracked coordinates are those of the geocoded address, which
                                // can differ from the raw fix passed in.
                                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Locate, ScreenType.DealerSearch, ContentSource.None, "'\"gps\":\"" + firstAddress.getLatitude() + "," + firstAddress.getLongitude() + "\"'");
                            }
                        }

                        fetchDealers(addresses);
                    }
                    catch (Exception e) {
                        Log.e(DealerSearchFragment.class.toString(), "Error getting location from coordinates", e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless both a fix and the map exist; the marker is not stored in dealerMarkers,
     * so a lookup for it there returns null.
     */
    public final void addCurrentLocationMarker() {
        try {
            if (lastLocation != null && map != null) {
                // Add the marker on the user's location
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

                // Default marker icon tinted with hue 240
                // Hue values run from 0 to 360.
                BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(240.0F);
                markerOptions.icon(icon);
                map.addMarker(markerOptions);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the my-location button and the map toolbar; called from onMapReady once the map
     * exists.
     */
    public void updateMapSettings() {
        try {
            if (map != null) {
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first address; its country code and coordinates are passed as strings because
     * the task's parameters are String varargs, and doInBackground parses them back. For example,
     * an address at 48.1, 11.5 with code "DE" runs execute("DE", "48.1", "11.5"). An empty list
     * shows the no-dealers dialog and starts no task.
     */
    public final void fetchDealers(List<Address> addresses) {
        try {
            if (addresses.size() == 0) {
                showNoDealersDialog();
            } else {
                Address firstAddress = addresses.get(0);
                String countryCode = firstAddress.getCountryCode();
                double lat = firstAddress.getLatitude();
                double lon = firstAddress.getLongitude();

                DealerSearchTask task = new DealerSearchTask(DealerLocatorFragment.this);
                Toast.makeText(getActivity(), getResources().getString(R.string.lookingForDealers), Toast.LENGTH_LONG).show();
                task.execute(countryCode, Double.toString(lat), Double.toString(lon));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * setCancelable(false) stops the back button and outside taps from closing the dialog; only
     * the OK button, whose null listener just dismisses it, closes it.
     */
    public final void showNoDealersDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.noDealersTitle));
            builder.setMessage(getResources().getString(R.string.noDealersBody));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.OK), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the dealer lookup off the UI thread and delivers the list to the fragment in locator on
     * the UI thread. doInBackground returns null when fewer than three parameters are given or
     * when the lookup throws.
     */
    public class DealerSearchTask extends AsyncTask<String, Void, List<Dealer>> {

        public DealerLocatorFragment locator;

        public DealerSearchTask(DealerLocatorFragment locator) {
            this.locator = locator;
        }

        @Override
        public List<Dealer> doInBackground(String... params) {
            List<Dealer> result = null;
            try {
                // All three values are needed because each is read by index below.
                if (params.length < 3) {
                    Log.e(DealerLocatorFragment.class.toString(), "The AsyncTask does not have three parameters");
                } else {
                    String countryCode = params[0];
                    double lat = Double.parseDouble(params[1]);
                    double lon = Double.parseDouble(params[2]);
                    // The lookup runs here on the background thread, so it does not block the UI.
                    result = new DealerLocator().findDealers(countryCode, lat, lon);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(List<Dealer> dealers) {
            try {
                super.onPostExecute(dealers);
                // An empty result shows the dialog, but markers and list are still updated, so
                // results from an earlier search are cleared.
                if (dealers.size() == 0) {
                    showNoDealersDialog();
                }
                if (locator != null) {
                    locator.placeDealerMarkers(dealers);
                    locator.updateDealerList(dealers);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the adapter set in onCreateView, so the cast holds only for that adapter; clearing
     * before addAll replaces the old results instead of appending to them.
     */
    public void updateDealerList(List<Dealer> dealers) {
        try {
            DealerListAdapter dealerListAdapter = (DealerListAdapter) views.dealersList.getAdapter();
            dealerListAdapter.clear();
            dealerListAdapter.addAll(dealers);
            dealerListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears everything on the map, adds one marker per dealer, re-adds the user marker, then
     * moves the camera. With dealers, the bounds cover all dealers plus the user position with 40
     * px padding; with no dealers but a fix, it zooms to 10 on the user; with neither, the camera
     * stays put.
     */
    public final void placeDealerMarkers(List<Dealer> dealers) {
        try {
            if (map != null && dealerMarkers != null) {
                // clear removes every marker from the map, so dealerMarkers is cleared too;
                // otherwise it would keep keys for markers no longer shown.
                map.clear();

                dealerMarkers.clear();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Add the dealer markers
                for (Dealer dealer : dealers) {
                    LatLng latLng = new LatLng(dealer.latitude, dealer.longitude);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);

                    Marker marker = map.addMarker(markerOptions);

                    dealerMarkers.put(marker, dealer);
                    builder.include(latLng);
                }

                // Needed because clear above also removed the previous user marker.
                addCurrentLocationMarker();

                if (dealers.size() > 0) {
                    if (lastLocation != null) {
                        builder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    }
                    // build() cannot fail here, because at least one dealer point was included
                    // above.
                    LatLngBounds bounds = builder.build();

                    // Camera update fitting the bounds with a padding of 40
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 40);
                    map.moveCamera(cameraUpdate);
                } else if (lastLocation != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10);
                    map.moveCamera(cameraUpdate);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Before this assignment every map-drawing method skips its work or fails inside its
            // catch block.
            this.map = googleMap;
            updateMapSettings();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The location permission was granted: start the location search.
     */
    @Override
    public void onAction() {
        // Re-enters the same permission check, so if the permission is still missing it asks again
        // instead of starting updates.
        requestLocationUpdates();
    }

    @Override
    public void onDestroy() {
        // Stops updates so the callback no longer moves the camera or starts searches after this
        // fragment is destroyed.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    /**
     * Returns the live map reference, which is null until onMapReady has run.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Returns the field itself, so changes made by the caller show up in this fragment and are
     * lost on the next placeDealerMarkers.
     */
    public Map<Marker, Dealer> getDealerMarkers() {
        return dealerMarkers;
    }
}
