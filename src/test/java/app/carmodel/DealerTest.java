/*
 * Drives the dealer search tab of MCPActivity under Robolectric. setUp starts a StubServer,
 * installs HomeTest's sample package, points the dealer service URL preference at the server and
 * gives the shadowed Geocoder one known place, all before the activity is built. Each test opens
 * the tab with openDealerTab and types a place with search. It then waits for the list, a dialog
 * or the detail fragment. The static fields of DeviceGeocoder are shared state that the app's
 * geocoding reads, so they must be set before the activity can trigger a lookup.
 */
package app.carmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppStateReset;
import app.core.carmodel.model.Dealer;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.ConnectTest;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dealer search tab of MCPActivity (phone), searching a typed place against the
 * stand-in dealer service, with the sample package installed as in HomeTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DealerTest.DeviceGeocoder.class)
public class DealerTest {

    /**
     * Path of the dealer service on the StubServer. setUp appends it to server.url() for the
     * preference, and emptyAnswerShowsNoDealersDialog overrides it with a leading slash, so both
     * name the same resource.
     */
    static final String SERVICE = "all/DealerAppService/Enquiry.asmx/GetDealers";

    StubServer server;
    ActivityController<MCPActivity> controller;
    MCPActivity activity;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, frame callbacks never run on their own. Frames advance
        // only as idleFor or waitFor moves the looper clock.
        ShadowChoreographer.setPaused(true);
        // Port 0 lets the server pick a free port, so every URL here is built from server.url().
        server = StubServer.start(0);
        // The package is in place before the activity is built, so MCPActivity starts with a
        // selected car.
        HomeTest.installSamplePackage(server);
        // Marks the privacy settings as already shown. It also gives a URL template whose #market,
        // #latitude and #longitude placeholders the app fills in. %7C is the URL-encoded '|' that
        // joins latitude and longitude in searchKey.
        AppPrefs.instance.prefs.edit()
                .putBoolean("privacySettingsShown", true)
                .putString("pg.dealers.service.url", server.url() + SERVICE
                        + "?searchMode=proximity&_locationType=centre&market=#market&pool=#market&searchKey=#latitude%7C#longitude&language=")
                .commit();
        // the device's geocoder knows Hanover
        Address hanover = new Address(Locale.GERMANY);
        hanover.setLocality("Hannover");
        hanover.setCountryCode("DE");
        // These coordinates come back in the request check as 52.3759%7C9.732: the double 9.7320
        // prints without its trailing zero.
        hanover.setLatitude(52.3759);
        hanover.setLongitude(9.7320);
        // The shadow matches by prefix, so any typed name starting with Hannover resolves to this
        // address. The statics outlive the test, which is why every setUp assigns them again.
        DeviceGeocoder.place = "Hannover";
        DeviceGeocoder.address = hanover;
        // setup() takes the activity through create, start, resume and visible, so the tabs exist
        // when the tests begin.
        controller = Robolectric.buildActivity(MCPActivity.class).setup();
        activity = controller.get();
        // One second of looper time lets work that start-up posted to the main thread run.
        HomeTest.idleFor(1);
    }

    @After
    public void tearDown() {
        // If setUp failed before the controller was built, the check keeps tearDown from hiding
        // that failure behind a NullPointerException.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clears the app-wide state before the next test builds a new activity.
        AppStateReset.reset();
        server.stop();
    }

    @Test
    public void typedPlaceListsNearestDealersInOrder() {
        DealerSearchFragment dealers = openDealerTab();
        assertEquals(activity.getString(R.string.title_section4), activity.getActionBarHelper().views.titleView.getText().toString());
        ListView list = search(dealers, "Hannover");
        // Geocoding and the service call fill the list later. Waiting for five items and at least
        // one laid-out child makes getChildAt(0) return a real row.
        ConnectTest.waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() > 0);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Dealer) list.getAdapter().getItem(i)).name);
        }
        // The adapter order must be exactly this: nearest to the Hannover coordinates first.
        assertEquals(List.of("Centre Hamburg", "Centre Berlin", "Centre Stuttgart", "Centre Copenhagen", "Centre Munich"), names);
        View row = list.getChildAt(0);
        assertEquals("Harbour Way 3", ((TextView) row.findViewById(R.id.txtDealerStreet)).getText().toString());
        assertEquals("20095 Hamburg", ((TextView) row.findViewById(R.id.txtDealerCity)).getText().toString());
        // Proves the geocoded point and the market reached the service through the placeholders of
        // the URL template.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("market=germany") && r.contains("searchKey=52.3759%7C9.732")));
        assertEquals(View.VISIBLE, dealers.holder.listButton.getVisibility());
    }

    @Test
    public void emptyAnswerShowsNoDealersDialog() {
        // An empty dealerSearchResult array makes the search find nothing. The override must be in
        // place before the search is sent.
        server.override("/" + SERVICE, 200, "{\"dealerSearchResult\":[]}".getBytes(StandardCharsets.UTF_8));
        DealerSearchFragment dealers = openDealerTab();
        search(dealers, "Hannover");
        ConnectTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noDealersBody), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The list stays empty behind the dialog rather than keeping earlier rows.
        assertEquals(0, dealers.views.dealersList.getAdapter().getCount());
    }

    @Test
    public void dealerDetailsShowPhoneAndOpenDialer() {
        DealerSearchFragment dealers = openDealerTab();
        assertEquals(activity.getString(R.string.title_section4), activity.getActionBarHelper().views.titleView.getText().toString());
        ListView list = search(dealers, "Hannover");
        ConnectTest.waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() > 0);
        // Emulates a tap on the first row, passing its position and item id as the ListView would.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The detail fragment replaces the search in mainLayoutDealerSearch; its view exists only
        // after the transaction runs.
        ConnectTest.waitFor(() -> detail() != null && detail().getView() != null);

        TextView phone = detail().getView().findViewById(R.id.phone);
        assertEquals("+49 40 000003", phone.getText().toString());
        phone.performClick();
        // The shadow records the started intent instead of launching a dialer, so the test can
        // inspect it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the data URI carries the number exactly as the detail view
        // showed it.
        assertEquals("+49 40 000003", dial.getData().getSchemeSpecificPart());
    }

    DealerSearchFragment openDealerTab() {
        // The tab position comes from the pager adapter, so a change in tab order does not break
        // the test.
        activity.tabLayout.getTabAt(activity.pagerAdapter.getPosition(MCPActivity.Section.Dealersearch)).select();
        DealerSearchFragment dealers = activity.pagerAdapter.dealerSearchFragment;
        // The fragment resumes and its search field shows only after the pager switch is
        // processed, which the wait drives.
        ConnectTest.waitFor(() -> dealers.isResumed() && dealers.views.searchText != null && dealers.views.searchText.isShown());
        return dealers;
    }

    /** Types the place and presses the keyboard's search key. */
    static ListView search(DealerSearchFragment dealers, String place) {
        dealers.views.searchText.setText(place);
        dealers.views.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return dealers.views.dealersList;
    }

    Fragment detail() {
        // Returns null while the container holds any other fragment, so waitFor can poll until the
        // detail screen replaces the search.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.mainLayoutDealerSearch);
        return f instanceof DealerDetailFragment ? f : null;
    }

    /**
     * The device's geocoding service: Robolectric's ShadowGeocoder keeps its results per Geocoder
     * object and does not answer the blocking name lookup on SDK 33+, so this stands in for the
     * service behind the app's own Geocoder (one known place; other names find nothing).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * These are static because Robolectric makes a shadow for every Geocoder the app creates.
         * setUp can only reach all of them through class fields.
         */
        static String place;
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            // The answer goes through the listener at once, on the calling thread. The result
            // limit and the bounding box are ignored.
            listener.onGeocode(name.startsWith(place) ? List.of(address) : Collections.emptyList());
        }
    }
}
