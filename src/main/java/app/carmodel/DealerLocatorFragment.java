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

import e.b.k.AlertDialog;
import e.k.d.FragmentActivity;
import e.k.d.FragmentTransaction;
import e.v.w;

import f.b.a.a.c.l.ApiException;
import f.b.a.a.c.l.ResolvableApiException;
import f.b.a.a.c.m.PendingResultUtil;
import f.b.a.a.d.IObjectWrapper;
import f.b.a.a.h.FusedLocationProviderClient;
import f.b.a.a.h.LocationCallback;
import f.b.a.a.h.LocationServices;
import f.b.a.a.h.LocationSettingsRequest;
import f.b.a.a.h.LocationSettingsResponse;
import f.b.a.a.i.CameraUpdate;
import f.b.a.a.i.GoogleMap;
import f.b.a.a.i.OnMapReadyCallback;
import f.b.a.a.i.SupportMapFragment;
import f.b.a.a.i.h.l;
import f.b.a.a.i.i.BitmapDescriptor;
import f.b.a.a.i.i.Marker;
import f.b.a.a.i.i.MarkerOptions;
import f.b.a.a.i.i.RuntimeRemoteException;
import f.b.a.a.k.OnFailureListener;
import f.b.a.a.k.OnSuccessListener;
import f.b.a.a.k.Task;
import f.b.a.a.k.TaskExecutors;
import f.b.a.a.k.n;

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

public class DealerLocatorFragment extends BaseFragment implements OnMapReadyCallback {

    public FusedLocationProviderClient locationClient;
    public final LocationRequest locationRequest = new LocationRequest();
    public Location lastLocation = null;
    public LocationCallback locationCallback = new LocationCallback();
    public GoogleMap map;
    public SupportMapFragment mapFragment = null;

    /**
     * The map is keyed by the Marker objects returned from the map, so a tapped marker can be
     * resolved back to its dealer. getDealerMarkers hands out this live map, not a copy.
     */
    public Map<Marker, Dealer> dealerMarkers = new HashMap<Marker, Dealer>();
    public View rootView = null;

    public static class Views {

        public EditText searchText;
        public ImageView locateButton;
        public ListView dealersList;
    }

    public Views views = new Views();

    @Override
    public View onCreateView2(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            long startTime = System.currentTimeMillis();

            // The view is inflated and wired only once. Later calls return the cached rootView, so
            // listeners and the location callback are never registered twice.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.dealer_locator, container, false);

                views.searchText = rootView.findViewById(R.id.searchText);
                views.locateButton = rootView.findViewById(R.id.locateButton);
                views.dealersList = rootView.findViewById(R.id.dealersList);

                // Google location and map initialization
                locationClient = LocationServices.a(i());
                locationRequest.a(100);

                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        try {

                            // Only the first location in the result is used. An empty result
                            // throws here, and the catch then resets lastLocation to null.
                            double my = locationResult.b.get(0).getLatitude();
                            double mx = locationResult.b.get(0).getLongitude();
                            CameraUpdate cameraUpdate = w.a(new LatLng(my, mx), 15);
                            map.a(cameraUpdate);
                            // lastLocation is stored before the search starts. placeDealerMarkers
                            // reads it later, when the task finishes, to draw the user marker and
                            // widen the camera bounds.
                            lastLocation = locationResult.b.get(0);
                            searchByCoordinates(my, mx);

                        } catch (Throwable e) {
                            lastLocation = null;
                            e.printStackTrace();
                        }
                    }
                };

                if (views.dealersList != null)
                    views.dealersList.setAdapter(new DealerListAdapter(i(), R.layout.dealer_list, new ArrayList<Dealer>(dealerMarkers.values())));

                if (views.searchText != null) {
                    // Map setup waits 500 ms after the view is built. Any map fragment already
                    // under R.id.dealersMap is removed first, and a fresh SupportMapFragment is
                    // added that reports back to this fragment through onMapReady.
                    views.searchText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mapFragment = (SupportMapFragment) u().b(R.id.dealersMap);
                                if (mapFragment != null && mapFragment.N()) {
                                    FragmentTransaction transaction = u().a();
                                    transaction.a(mapFragment);
                                    transaction.b();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                mapFragment = new SupportMapFragment();
                                FragmentTransaction transaction = u().a();
                                transaction.a(R.id.dealersMap, mapFragment);
                                transaction.b();
                                mapFragment.a(DealerLocatorFragment.this);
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
                            // When search is disabled, or for any other IME action, this returns
                            // false so the editor keeps its default handling.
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
                    views.locateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                ArrayList<LocationRequest> requests = new ArrayList<>();

                                // This local copy shadows the field of the same name; it is the
                                // same request object that requestLocationUpdates uses.
                                LocationRequest locationRequest = DealerLocatorFragment.this.locationRequest;
                                if (locationRequest != null) {
                                    requests.add(locationRequest);
                                }

                                f.b.a.a.c.l.d_2 client = LocationServices.b(i());
                                LocationSettingsRequest request = new LocationSettingsRequest(requests, false, false, null);

                                // The settings check runs asynchronously. Location updates start
                                // only when the settings already satisfy the request.
                                Task task = PendingResultUtil.a(LocationServices.d.a(client.g, request), new LocationSettingsResponse());

                                task.a(i(), new OnSuccessListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                        try {
                                            requestLocationUpdates();
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                FragmentActivity hostActivity = i();
                                OnFailureListener failureListener = new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        try {
                                            // Only a resolvable failure leads to a prompt. Any
                                            // other failure ends the tap with no feedback.
                                            if (e instanceof ResolvableApiException) {
                                                try {
                                                    // Prompt the user to change location settings
                                                    ApiException resolvable = (ResolvableApiException) e;

                                                    Activity activity = i();
                                                    com.google.android.gms.common.api.Status status = resolvable.b;
                                                    if (status.b()) {
                                                        // Request code 1000 identifies the settings prompt's
                                                        // result when it returns to the activity.
                                                        activity.startIntentSenderForResult(status.e_4.getIntentSender(), 1000, null, 0, 0, 0);
                                                    }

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
                                n taskImpl = (n) task;
                                f.b.a.a.k.g_2 completionListener = new f.b.a.a.k.g_2<>(TaskExecutors.a, failureListener);
                                taskImpl.b.a(completionListener);
                                n.a.b(hostActivity).a(completionListener);
                                // The task is only driven after both the success and failure
                                // listeners are attached, so neither outcome is missed.
                                taskImpl.d();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("DealersearchFragment", "onCreateView() took: " + elapsedTime + "ms");

        } catch (Throwable e) {

            // If view creation fails, a plain TextView with an error text is returned instead of
            // the layout. If even that fails, the raw exception message is shown.
            System.gc();
            e.printStackTrace();
            try {
                Context context = p();
                TextView techErrorOnViewCreate = new TextView(context);
                techErrorOnViewCreate.setText(context.getText(R.string.techErrorOnViewCreate));
                return techErrorOnViewCreate;
            } catch (Throwable e2) {
                e2.printStackTrace();
                TextView techErrorOnViewCreate2 = new TextView(p());
                techErrorOnViewCreate2.setText(e.getMessage());
                return techErrorOnViewCreate2;
            }
        }
        return rootView;

    }

    public void searchDealers() {
        try {
            // A typed search drops the GPS position. The results are then neither framed around
            // the user nor marked with the current-location pin.
            lastLocation = null;
            if (K() != null) {
                ImageView locateButton = K().findViewById(R.id.locateButton);
                if (locateButton != null) {
                    locateButton.setImageDrawable(C().getDrawable(R.drawable.dealerlocate_active));
                    EditText locationTextView = K().findViewById(R.id.searchText);

                    try {
                        Geocoder geoCoder = new Geocoder(i());
                        String postCodeName = locationTextView.getText().toString();

                        // The device's country code is appended with no separator, e.g. "80331"
                        // with country "DE" becomes "80331DE". At most one match is requested.
                        List<Address> postcodeAddressList = geoCoder.getFromLocationName(postCodeName + Locale.getDefault().getCountry(), 1);
                        fetchDealers(postcodeAddressList);
                        // The search is tracked only when geocoding did not throw. The event
                        // carries the typed text.
                        TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.EnterText, ScreenType.DealerSearch, ContentSource.None, "'\"searchstring\":\"" + locationTextView.getText().toString() + "\"'");
                    }
                    catch (Exception e) {
                        Log.e(DealerSearchFragment.class.toString(), "Error getting location from name", e);
                        Toast.makeText(i(), C().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                    }

                    // The keyboard is hidden whether or not geocoding succeeded.
                    App.hideKeyboard(locationTextView.getWindowToken());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void requestLocationUpdates() {
        try {
            // Below API 23, location permission is granted at install time, so updates are
            // requested directly.
            if (Build.VERSION.SDK_INT >= 23) {
                if (i().checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (i().shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // No rationale is shown, the permission is not requested.

                    } else {

                        // No explanation needed, we can request the permission.

                        i().requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                963241);
                    }

                } else {
                    locationClient.a(locationRequest, locationCallback, null);
                }
            } else {
                locationClient.a(locationRequest, locationCallback, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void searchByCoordinates(double lat, double lon) {
        try {
            if (K() != null) {
                ImageView locateButton = K().findViewById(R.id.locateButton);
                if (locateButton != null) {

                    locateButton.setImageDrawable(C().getDrawable(R.drawable.dealerlocate_active));

                    Geocoder geoCoder = new Geocoder(i());
                    List<Address> addresses = null;

                    try {
                        addresses = geoCoder.getFromLocation(lat, lon, 1);

                        // An empty list is still passed on to fetchDealers, which shows the
                        // no-dealers dialog. A null list throws and lands in the catch below with
                        // the error toast.
                        if (addresses.size() > 0) {

                            Address firstAddress = addresses.get(0);

                            EditText locationTextView = K().findViewById(R.id.searchText);
                            if (locationTextView != null) {
                                // The search field shows the locality of the reverse-geocoded
                                // address. A later typed search then geocodes that text rather
                                // than the coordinates.
                                locationTextView.setText(firstAddress.getLocality());
                                TrackingManager.getInstance().trackEvent(EventCategory.Click, UserAction.Locate, ScreenType.DealerSearch, ContentSource.None, "'\"gps\":\"" + firstAddress.getLatitude() + "," + firstAddress.getLongitude() + "\"'");
                            }
                        }

                        fetchDealers(addresses);
                    }
                    catch (Exception e) {
                        Log.e(DealerSearchFragment.class.toString(), "Error getting location from coordinates", e);
                        Toast.makeText(i(), C().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void addCurrentLocationMarker() {
        try {
            // Without a known location or a ready map no pin is drawn. This is silent, since the
            // caller may have just cleared the map.
            if (lastLocation != null && map != null) {
                // Add the marker on the user's location
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.a(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

                // Default marker icon tinted with hue 240
                BitmapDescriptor icon;
                try {
                    f.b.a.a.g.e.d_2 descriptorFactory = w.e_4;
                    w.a(descriptorFactory, "IBitmapDescriptorFactory is not initialized");
                    f.b.a.a.g.e.a factoryProxy = (f.b.a.a.g.e.f_2) descriptorFactory;
                    Parcel data = factoryProxy.c();
                    // Hue values run from 0 to 360.
                    data.writeFloat(240.0F);
                    Parcel reply = factoryProxy.a(5, data);
                    IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
                    reply.recycle();
                    icon = new BitmapDescriptor(wrapper);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                markerOptions.e_4 = icon;
                map.a(markerOptions);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateMapSettings() {
        try {
            if (map != null) {
                map.b().a(false);
                map.b().b(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void fetchDealers(List<Address> addresses) {
        try {
            // Only the first address is used. A null list throws and is swallowed here, so no
            // dialog appears.
            if (addresses.size() == 0) {
                showNoDealersDialog();
            } else {
                Address firstAddress = addresses.get(0);
                String countryCode = firstAddress.getCountryCode();
                double lat = firstAddress.getLatitude();
                double lon = firstAddress.getLongitude();

                DealerSearchTask task = new DealerSearchTask(DealerLocatorFragment.this);
                Toast.makeText(i(), C().getString(R.string.lookingForDealers), Toast.LENGTH_LONG).show();
                // Coordinates cross to the background thread as strings and are parsed back in
                // doInBackground. The country code comes from the geocoded address, not the
                // device.
                task.execute(countryCode, Double.toString(lat), Double.toString(lon));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void showNoDealersDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(i());
            builder.a.f = C().getString(R.string.noDealersTitle);
            builder.a.h = C().getString(R.string.noDealersBody);
            builder.a.r = false;
            builder.b(C().getString(R.string.OK), null);
            AlertDialog alertDialog = builder.a();
            alertDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The task is an inner class: it calls showNoDealersDialog on the enclosing fragment, and the
     * marker and list updates on locator.
     */
    public class DealerSearchTask extends AsyncTask<String, Void, List<Dealer>> {

        public DealerLocatorFragment locator;

        public DealerSearchTask(DealerLocatorFragment locator) {
            this.locator = locator;
        }

        @Override
        public List<Dealer> doInBackground(String... params) {
            // The result stays null when fewer than three parameters arrive or the lookup throws.
            // onPostExecute then fails on dealers.size() inside its catch, and the markers and
            // list are left unchanged.
            List<Dealer> result = null;
            try {
                if (params.length < 3) {
                    Log.e(DealerLocatorFragment.class.toString(), "The AsyncTask does not have three parameters");
                } else {
                    String countryCode = params[0];
                    double lat = Double.parseDouble(params[1]);
                    double lon = Double.parseDouble(params[2]);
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
                // An empty result shows the dialog but still falls through. The old markers and
                // list entries are cleared and replaced with nothing.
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

    public void updateDealerList(List<Dealer> dealers) {
        try {
            // This relies on the adapter set in onCreateView2. If dealersList is null, the
            // exception is caught and the list is simply not updated.
            DealerListAdapter dealerListAdapter = (DealerListAdapter) views.dealersList.getAdapter();
            dealerListAdapter.clear();
            dealerListAdapter.addAll(dealers);
            dealerListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void placeDealerMarkers(List<Dealer> dealers) {
        try {
            if (map != null && dealerMarkers != null) {
                // Clearing the map also removes the current-location pin, which is why
                // addCurrentLocationMarker runs after the dealer loop.
                map.a();

                // dealerMarkers is cleared together with the map so it only holds markers that are
                // still drawn, keyed by the Marker returned for each dealer.
                dealerMarkers.clear();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Add the dealer markers
                for (Dealer dealer : dealers) {
                    LatLng latLng = new LatLng(dealer.latitude, dealer.longitude);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.a(latLng);

                    Marker marker = map.a(markerOptions);

                    dealerMarkers.put(marker, dealer);
                    builder.a(latLng);
                }

                // The pin depends on lastLocation, which is null after a typed search.
                addCurrentLocationMarker();

                if (dealers.size() > 0) {
                    // The user's position widens the bounds only when there are dealers. Otherwise
                    // the branch below centres on the user alone.
                    if (lastLocation != null) {
                        builder.a(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    }
                    // This check cannot fail here, because at least one dealer point was included
                    // above.
                    w.b(!Double.isNaN(builder.c), "no included points");
                    // The corners are built from the builder's tracked extremes: south-west from
                    // the minimum latitude and west edge, north-east from the maximum latitude and
                    // east edge.
                    LatLngBounds bounds = new LatLngBounds(new LatLng(builder.a, builder.c), new LatLng(builder.b, builder.d));

                    // Camera update fitting the bounds with a padding of 40
                    CameraUpdate cameraUpdate;
                    try {
                        f.b.a.a.i.h.a updateFactory = w.d_4;
                        w.a(updateFactory, "CameraUpdateFactory is not initialized");
                        f.b.a.a.g.e.a factoryProxy = (l) updateFactory;
                        Parcel data = factoryProxy.c();
                        f.b.a.a.g.e.c_2.a(data, bounds);
                        data.writeInt(40);
                        Parcel reply = factoryProxy.a(10, data);
                        IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
                        reply.recycle();
                        cameraUpdate = new CameraUpdate(wrapper);
                    } catch (RemoteException e) {
                        throw new RuntimeRemoteException(e);
                    }
                    map.a(cameraUpdate);
                } else if (lastLocation != null) {
                    // With no dealers, zoom 10 shows a wider area around the user than the zoom 15
                    // used when a fix first arrives.
                    CameraUpdate cameraUpdate = w.a(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 10);
                    map.a(cameraUpdate);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // The map may arrive after a search has finished; until then, marker placement is
            // skipped because map is null.
            this.map = googleMap;
            updateMapSettings();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    public Map<Marker, Dealer> getDealerMarkers() {
        return dealerMarkers;
    }
}
