/*
 * Tests the locations list, a location's detail, and the dispatch request against a custom seed
 * built per test. The seed has four locations, an extra event at Aquatics Centre, a dispatch
 * disclaimer config and an optional Kakao Maps flag. Fine-location permission is granted before
 * every test. The map object reached through getMapAsync exposes its markers and the camera
 * updates it has received, so tests assert on both. The share intent is read back by reflection
 * from appcompat's chooser model.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.events.Action;

/** Locations, location detail and dispatch request, from Home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlacesTest {

    private AppHost app;

    @Before
    public void grantLocation() {
        // Granted before any screen starts, so the location screens find the permission already
        // held and enable my-location on their maps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    /** The example seed with four locations in two categories (one without coordinates). */
    private void start(boolean kakaoMaps) throws Exception {
        // Team Hotel's colour has no '#' while the others do. Markers still come out red (hue 0.0)
        // for "ff0000" and blue (hue 240.0) for "#0000ff". Depot's 0,0 leaves it without a marker,
        // which is why maps show three of four.
        JSONObject seed = new JSONObject(AppHost.exampleSeed());
        seed.put("locations", new JSONArray()
                .put(location(31, "Rowing Basin", "1 Quai du Lac", 48.8, 2.45, 1, "Venue", "#0000ff", "555-0110"))
                .put(location(32, "Aquatics Centre", "5 Rue de la Piscine", 48.9, 2.36, 1, "Venue", "#0000ff", null))
                .put(location(33, "Team Hotel", "9 Quai de Seine", 48.85, 2.3, 2, "Hotel", "ff0000", null))
                .put(location(34, "Depot", "2 Rue Sans Carte", 0, 0, 2, "Hotel", "#ff0000", null)));
        // The first event is copied through its JSON text, so the seeded event stays unchanged.
        // The copy becomes event 42 at location 32, to check that Rowing Basin's events exclude
        // it.
        seed.getJSONArray("events").put(new JSONObject(seed.getJSONArray("events").getJSONObject(0).toString())
                .put("eventId", 42).put("title", "Swimming finals").put("locationId", 32));
        // JSONArray.put returns the same array, so configs is the seed's gameConfigs array and
        // later puts still land in the seed.
        JSONArray configs = seed.getJSONArray("gameConfigs").put(new JSONObject().put("gameConfigId", 3).put("gameId", 1)
                .put("configKey", "mod.dispatch.disclaimer").put("configValue", "Only for emergencies."));
        if (kakaoMaps) {
            configs.put(new JSONObject().put("gameConfigId", 4).put("gameId", 1)
                    .put("configKey", "mod.locations.kakaomaps.enabled").put("configValue", "true"));
        }
        app = AppHost.start(seed.toString());
        app.signIn("lead@example.com", "secret");
    }

    private static JSONObject location(long id, String name, String address, double lat, double lng,
            long categoryId, String category, String color, String phone) throws Exception {
        // With org.json, putting a null phone removes the key, so only Rowing Basin carries a
        // phone. Every location is linked to discipline 11, Rowing.
        return new JSONObject().put("locationId", id).put("gameId", 1).put("name", name).put("address", address)
                .put("latitude", lat).put("longitude", lng).put("locationCategoryId", categoryId)
                .put("locCatName", category).put("locColor", color).put("phone", phone)
                .put("disciplines", new JSONArray().put(new JSONObject().put("disciplineId", 11).put("gameId", 1)
                        .put("disciplineName", "Rowing").put("isSpecial", false)));
    }

    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The stand-in map the fragment holds in its container. */
    private GoogleMap map(Fragment host, int container) {
        // The one-element array lets the lambda store the map. settle() gives the callback a
        // chance to run, and the result is null if it never does.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(container))
                .getMapAsync(ready -> map[0] = ready);
        app.settle();
        return map[0];
    }

    private List<String> listed() {
        ListView list = screen().getView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's items rather than the views, so rows scrolled off screen still
            // count.
            names.add(((app.model.Location) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static List<String> markers(GoogleMap map) {
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getTitle() + "|" + marker.getSnippet() + "|" + marker.getIcon().getHue());
        }
        return markers;
    }

    private static CameraUpdate camera(GoogleMap map, int fromEnd) {
        List<CameraUpdate> updates = map.getCameraUpdates();
        // fromEnd 1 is the newest camera update, and 2 the one before it.
        return updates.get(updates.size() - fromEnd);
    }

    private void search(String text) {
        MenuItem item = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The item is expanded before setQuery, and false means the query is not submitted, so
        // filtering comes from the text change.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        app.settle();
    }

    @Test
    public void locationsAreListedAndMarkedInTheirColourAndFilteredByCategoryAndSearch() throws Exception {
        start(false);
        app.tap("Locations");

        // Depot is listed even though it gets no marker.
        assertEquals(List.of("Depot", "Team Hotel", "Aquatics Centre", "Rowing Basin"), listed());
        GoogleMap map = map(screen().getChildFragmentManager().findFragmentById(R.id.map), R.id.map_view);
        assertEquals(List.of("Team Hotel|9 Quai de Seine|0.0", "Aquatics Centre|5 Rue de la Piscine|240.0",
                "Rowing Basin|1 Quai du Lac|240.0"), markers(map));
        // Fitting all marked locations gives bounds whose northeast latitude is 48.9, the highest
        // among them, followed by a scroll.
        assertEquals("bounds", camera(map, 2).kind);
        assertEquals(48.9, camera(map, 2).bounds.northeast.latitude, 1e-9);
        assertEquals("scroll", camera(map, 1).kind);
        assertTrue(map.isMyLocationEnabled());

        Spinner spinner = screen().getView().findViewById(R.id.category_spinner);
        // Index 2 is the "Venue" category; the first query then leaves Aquatics Centre and Rowing
        // Basin.
        spinner.setSelection(2);
        app.settle();
        assertEquals("Venue", spinner.getSelectedItem());
        assertEquals(List.of("Aquatics Centre", "Rowing Basin"), listed());
        assertEquals(2, map.getMarkers().size());

        // Within Venue only "1 Quai du Lac" contains "quai". A single result moves the camera to
        // zoom 16 on that location's longitude, 2.45.
        search("quai");
        assertEquals(List.of("Rowing Basin"), listed());
        assertEquals(1, map.getMarkers().size());
        assertEquals("zoom", camera(map, 2).kind);
        assertEquals(16, camera(map, 2).zoom, 0);
        assertEquals(2.45, camera(map, 2).target.longitude, 1e-9);

        // Index 0 drops the category filter. With "quai" still set, both Quai addresses match,
        // while Depot's "Rue Sans Carte" does not.
        spinner.setSelection(0);
        app.settle();
        assertEquals(List.of("Team Hotel", "Rowing Basin"), listed());
        search("quai lac");
        assertEquals(List.of("Rowing Basin"), listed());
        // "hot" matches Team Hotel by name and Depot only through its category, "Hotel", ignoring
        // case.
        search("hot");
        assertEquals(List.of("Depot", "Team Hotel"), listed());

        app.tap("Team Hotel");
        assertTrue(screen() instanceof LocationDetailFragment);
    }

    @Test
    public void searchTypesTextAndASearchWithNoMatchClearsTheMap() throws Exception {
        start(false);
        app.tap("Locations");
        GoogleMap map = map(screen().getChildFragmentManager().findFragmentById(R.id.map), R.id.map_view);
        assertEquals(3, map.getMarkers().size());

        search("nowhere");
        assertEquals(List.of(), listed());
        // A search with no match leaves both the list and the map empty.
        assertEquals(List.of(), map.getMarkers());
        MenuItem item = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        EditText field = item.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);
        // The search field takes plain text with words capitalised.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field.getInputType());
    }

    @Test
    public void directionsForALocationNoLongerStoredOpenNothing() throws Exception {
        start(false);
        app.tap("Locations");
        app.tap("Rowing Basin");
        app.tap("Events at this location");
        // the location is deleted on the server and synced away while its events are shown
        app.server.rows("locations").remove(0);
        app.application().getSessionController().sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS"));
        app.settle();
        app.activity.onBackPressed();
        app.settle();
        assertTrue(screen() instanceof LocationDetailFragment);
        // Clearing first means only an activity started by the directions tap could be found
        // below.
        shadowOf(app.activity).clearNextStartedActivities();

        app.tap("Directions");
        app.tap("Google Maps");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void detailSharesItsSummaryOpensMapAppsAndListsTheEventsHeld() throws Exception {
        start(true);
        app.tap("Locations");
        app.tap("Rowing Basin");

        for (String shown : new String[] {"Rowing Basin", "Venue", "1 Quai du Lac", "555-0110"}) {
            assertTrue(shown + " in " + app.texts(), app.shows(shown));
        }
        Intent share = sharedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // With a phone, the shared text is name, address and phone, one per line.
        assertEquals("Rowing Basin\n1 Quai du Lac\n555-0110", share.getStringExtra(Intent.EXTRA_TEXT));
        GoogleMap map = map(screen().getChildFragmentManager().findFragmentById(R.id.map), R.id.map_view);
        assertEquals(List.of("Rowing Basin|1 Quai du Lac|240.0"), markers(map));
        assertEquals(16, camera(map, 2).zoom, 0);
        Fragment detail = screen();
        // Clicking the marker's info window must keep the same detail fragment on screen.
        map.clickInfoWindow(map.getMarkers().get(0));
        app.settle();
        assertSame(detail, screen());

        String[] opened = {
                "https://www.google.com/maps/dir/?api=1&destination=48.8,2.45",
                "geo:48.8,2.45?q=48.8%2C2.45(Rowing%20Basin)",
                "https://map.kakao.com/link/to/Rowing%20Basin,48.8,2.45"};
        String[] rows = {"Kakao Maps", "Google Maps", "Naver Maps"};
        // The three rows are tapped in this order. Each must start an activity whose data equals
        // the URI at the same index, which needs the Kakao Maps flag set by start(true).
        for (int i = 0; i < rows.length; i++) {
            app.tap("Directions");
            app.tap(rows[i]);
            assertEquals(opened[i], shadowOf(app.activity).getNextStartedActivity().getDataString());
        }

        app.tap("Events at this location");
        assertTrue(app.texts().toString(), app.shows("Rowing heats"));
        // Only events held at Rowing Basin are listed; event 42 belongs to Aquatics Centre.
        assertFalse(app.shows("Swimming finals"));
    }

    @Test
    public void detailWithoutPhoneOrKakaoFlagSharesTwoLinesAndOffersTwoMapApps() throws Exception {
        start(false);
        app.tap("Locations");
        app.tap("Aquatics Centre");

        // Without a phone the shared text has just two lines.
        assertEquals("Aquatics Centre\n5 Rue de la Piscine", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        app.tap("Directions");
        assertTrue(app.shows("Google Maps"));
        // Without the Kakao Maps flag, Naver Maps is not offered among the directions apps.
        assertFalse(app.shows("Naver Maps"));
    }

    /** The intent the share action offers (ShareActionProvider keeps it in its chooser model). */
    private Intent sharedIntent() throws Exception {
        // ActivityChooserModel and its get and getIntent are not public appcompat API and are
        // reached by reflection. A change in appcompat can break this helper without any change in
        // the app.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        java.lang.reflect.Method intent = model.getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, app.activity,
                androidx.appcompat.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    private void openDispatch() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix is set as the last known location before the app starts, so the dispatch
        // screen has a recent position, stamped now, as soon as it opens.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.29);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start(false);
        app.tap("Dispatch request");
        app.type("Address", "9 Quai de Seine");
    }

    @Test
    public void dispatchRequestSendsAddressAndPositionToTheServer() throws Exception {
        openDispatch();
        // The disclaimer shown is the app's template, a blank line, then the game's config value.
        assertTrue(app.texts().toString(), app.shows(app.activity.getString(R.string.template_dispatch_disclaimer)
                + "\n\nOnly for emergencies."));
        assertTrue(map(screen(), R.id.map_container).isMyLocationEnabled());

        app.tap("Send request");

        JSONObject sent = app.server.rows("dispatchRequests").getJSONObject(0);
        assertEquals("9 Quai de Seine", sent.getString("address"));
        // The position sent is the GPS fix from openDispatch, not the coordinates of the typed
        // address.
        assertEquals(48.86, sent.getDouble("latitude"), 1e-9);
        assertEquals(2.29, sent.getDouble("longitude"), 1e-9);
        assertTrue(app.shows("Request sent"));
        app.tap("OK");
        // Tapping OK on the confirmation leaves the dispatch screen.
        assertFalse(screen() instanceof DispatchRequestFragment);
    }

    @Test
    public void dispatchRequestThatFailsShowsTheError() throws Exception {
        openDispatch();
        // The server is stopped only after the screen is open, so only the send itself fails.
        app.server.stop();

        app.tap("Send request");

        assertTrue(app.texts().toString(), app.shows("Request failed"));
        assertTrue(app.shows(app.activity.getString(R.string.error_dispatch)));
        // After the failure the confirm button is enabled again, so the request can be sent once
        // more.
        assertTrue(app.activity.findViewById(R.id.button_confirm).isEnabled());
    }
}
