/*
 * Robolectric tests for the radar tab: the nearby-people search from the device's or a manually
 * set location, the filter screen, distance text in miles or kilometres, the cached first page,
 * and opening a profile from a row. Each test makes accounts with positions on the server through
 * ContactJobsTest helpers and places the device with the shadow LocationManager. It then opens the
 * home screen on a tab and polls the radar ListView until an expected username appears. Rows are
 * read by building each adapter view between header and footer. getProfileInfo shows where the
 * server has the user. LocationUtils' static fields are reset before each test and again inside a
 * restart.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetra.chatapp.customviews.KeyValueCheckbox;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.settings.SettingsGeneralActivity;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;
import com.weltetra.chatapp.webservice.WebService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.weltetra.chatapp.ContactJobsTest.account;
import static com.weltetra.chatapp.ContactJobsTest.home;
import static com.weltetra.chatapp.ContactJobsTest.myToken;
import static com.weltetra.chatapp.ContactJobsTest.openNext;
import static com.weltetra.chatapp.ContactJobsTest.profile;
import static com.weltetra.chatapp.ContactJobsTest.text;
import static com.weltetra.chatapp.ContactJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarJobsTest extends AppTest {

    /** LocationUtils keeps its manager and last fix in static fields: start them afresh, as a new process would. */
    @Before
    public void freshLocationUtils() throws Exception {
        for (String name : new String[] {"locationManager", "provider", "location"}) {
            Field f = LocationUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            // Reflection writes the static fields whatever their access. A renamed field makes
            // getDeclaredField throw and the test fail.
            f.set(null, null);
        }
    }

    private static Location fix(double lat, double lng) {
        // A network-provider fix stamped with the current wall-clock time.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static LocationManager locationManager() {
        return (LocationManager) ChatApp.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's last known location, as the system's location provider gives it. */
    private static void deviceAt(double lat, double lng) {
        // Only sets the last known fix and delivers no update; the app sees it when it next asks
        // the manager.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(lat, lng));
    }

    /** Where the server has the logged-in user. */
    @SuppressWarnings("unchecked")
    private static double[] serverLocation() {
        // The profile's data is a map whose "user" entry is a User; the cast is unchecked.
        User me = (User) ((Map<String, Object>) WebService.GetService()
                .getProfileInfo(ChatApp.getApp().getUsername(), myToken()).data).get("user");
        return new double[] {me.latitude, me.longitude};
    }

    private static ListView radarList(ActivityController<HomeActivity> home) {
        return (ListView) home.get().findViewById(R.id.list_radar);
    }

    /** The radar's rows as shown: username to distance text. */
    private static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new LinkedHashMap<String, String>();
        // getCount includes the pull-to-refresh header and loading footer, so the range skips
        // them. The LinkedHashMap keeps screen order, and a repeated username would keep one
        // entry.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.txt_username)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txt_distance)).getText().toString());
        }
        return rows;
    }

    private static void waitForRow(final ListView list, final String username) throws Exception {
        waitUntil(() -> {
            // Same header and footer bounds as rows; every item in that range is cast to User.
            for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
                if (((User) list.getItemAtPosition(i)).username.equals(username))
                    return true;
            return false;
        });
    }

    @Test
    public void radarListsNearbyPeopleFromDeviceLocation() throws Exception {
        logIn();
        String near = newName(), nearer = newName(), far = newName();
        account(near, "latitude", "48.86", "longitude", "2.35");
        account(nearer, "latitude", "48.851", "longitude", "2.35");
        // Longitude 2.35 − 180 and the mirrored latitude place this account at the antipode of the
        // other two.
        account(far, "latitude", "-48.86", "longitude", "-177.65"); // the other side of the earth
        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        // Before any fix, the screen shows the hint to enable location.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.txt_enable_location_service).getVisibility());

        shadowOf(locationManager()).simulateLocation(fix(48.85, 2.35));
        // Pausing and resuming makes the home screen read the new fix.
        home.pause().resume();
        ListView list = radarList(home);
        waitForRow(list, near);
        assertEquals(View.GONE, home.get().findViewById(R.id.txt_enable_location_service).getVisibility());
        assertEquals(48.85, serverLocation()[0], 1e-9);
        assertEquals(2.35, serverLocation()[1], 1e-9);
        Map<String, String> rows = rows(list);
        // 0.01° of latitude is about 1.11 km, about 0.69 miles, shown as "0.7 miles"; nearer, at
        // 0.001°, is about 0.07 miles.
        assertEquals("0.7 miles", rows.get(near));
        // About 20,000 km away, the antipodal account is not listed.
        assertFalse(rows.containsKey(far));
        // nearest first
        for (int i = list.getHeaderViewsCount() + 1; i < list.getCount() - list.getFooterViewsCount(); i++)
            assertTrue(((User) list.getItemAtPosition(i - 1)).distance <= ((User) list.getItemAtPosition(i)).distance);
        // the first page is kept for when the server cannot be reached
        assertTrue(ChatApp.getApp().getCacheRadar().contains(ChatApp.getApp().getRadar().get(near)));

        // after a restart the kept page shows while the server refuses the search, and the home
        // screen tracks the device again
        waitUntil(() -> ChatApp.getApp().getFileStreamPath("radar").length() > 0);
        // Kept so the real token can be restored after the refusal below.
        String token = myToken();
        PushJobsTest.restartApp();
        freshLocationUtils();
        // With a token the server refuses, the rows that appear can only come from the saved
        // "radar" file.
        ChatApp.getApp().setToken("expired");
        home = home(R.id.tab_radar);
        waitForRow(radarList(home), near);
        ChatApp.getApp().setToken(token);
        shadowOf(locationManager()).simulateLocation(fix(40.7, -74.0));
        shadowOf(Looper.getMainLooper()).idle();
        // Refreshing through the static fragment sends the new fix, and the server's latitude must
        // become exactly 40.7.
        RadarFragment.fragment.refreshRadar();
        waitUntil(() -> serverLocation()[0] == 40.7);
    }

    @Test
    public void radarRowOpensProfile() throws Exception {
        logIn();
        String near = newName();
        account(near, "name", "Nina Near", "latitude", "48.86", "longitude", "2.35");
        deviceAt(48.85, 2.35);
        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        ListView list = radarList(home);
        waitForRow(list, near);
        // the pull-to-refresh header and the loading footer are no users: tapping them opens nothing
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // The loop has no bound; waitForRow above guarantees the user is in the list.
        for (int i = list.getHeaderViewsCount(); ; i++)
            if (((User) list.getItemAtPosition(i)).username.equals(near)) {
                list.performItemClick(null, i, i);
                break;
            }
        ContactViewDetailsActivity profile = openNext(home.get(), ContactViewDetailsActivity.class);
        assertEquals(near, text(profile, R.id.txtUsername));
        assertEquals("Nina Near", text(profile, R.id.txtName));
        // The profile repeats the row's distance with "away" appended.
        assertEquals("0.7 miles away", text(profile, R.id.txtDistance));
    }

    private static void choose(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        // Clicking the row opens a list dialog, and item is the index chosen in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void type(Activity screen, int row, String text) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Types into the dialog's text field and confirms. Idling lets the screen apply the value
        // before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterRadar() throws Exception {
        logIn();
        String keyword = "kw" + newName();
        String match = newName(), male = newName(), noPhoto = newName(), golfer = newName(), other = newName();
        String[] place = {"latitude", "48.86", "longitude", "2.35"};
        // Every other account fails exactly one filter: male on gender, noPhoto on photo, golfer
        // on interest, other on keyword. The keyword only needs to occur in aboutme, and interests
        // are separated by "|".
        account(match, join(place, "gender", "f", "photo", "p.png", "interest", "chess|hiking", "aboutme", "I " + keyword));
        account(male, join(place, "gender", "m", "photo", "p.png", "interest", "hiking", "aboutme", keyword));
        account(noPhoto, join(place, "gender", "f", "interest", "hiking", "aboutme", keyword));
        account(golfer, join(place, "gender", "f", "photo", "p.png", "interest", "golf", "aboutme", keyword));
        account(other, join(place, "gender", "f", "photo", "p.png", "interest", "hiking", "aboutme", "nothing"));
        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        home.get().getActionBar().getCustomView().findViewById(R.id.btn_filter_radar).performClick();
        // Peeked before openNext consumes it, so the same request can be answered at the end.
        ShadowActivity.IntentForResult request = shadowOf(home.get()).peekNextStartedActivityForResult();
        FilterRadarActivity filter = openNext(home.get(), FilterRadarActivity.class);

        // Item indices map to the stored values checked below: search-by 0 is "Distance", within 4
        // is "10000", gender 2 is "Female", per page 0 is "10".
        choose(filter, R.id.kv_searchBy, 0);
        choose(filter, R.id.kv_search_within, 4);
        choose(filter, R.id.kv_gender, 2);
        choose(filter, R.id.kv_perpage, 0);
        filter.findViewById(R.id.kv_photo_only).performClick();
        type(filter, R.id.kv_keyword, keyword);
        type(filter, R.id.kv_interest, "hiking");
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertTrue(filter.isFinishing());
        String[] stored = new String[7];
        String[] keys = {"search_by", "distance", "gender", "perpage", "with_photos_only", "query", "interest"};
        for (int i = 0; i < 7; i++)
            stored[i] = ChatApp.getApp().getPreference("preference_radar_filter_" + keys[i]).toString();
        assertEquals(Arrays.asList("Distance", "10000", "Female", "10", "true", keyword, "hiking"), Arrays.asList(stored));

        // the device finds its location only now, so the radar's first search is the filtered one
        deviceAt(48.85, 2.35);
        // Handing the result back triggers the home screen's search with the stored filter.
        shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        ListView list = radarList(home);
        waitForRow(list, match);
        // keySet keeps row order, so this also proves match is the only row.
        assertEquals(Arrays.asList(match), Arrays.asList(rows(list).keySet().toArray()));
    }

    private static String[] join(String[] a, String... b) {
        // Copies a and appends b, e.g. the four place entries followed by the account's own pairs.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void newUsersSearchSendsTypeAllAndGender() throws Exception {
        logIn();
        String keyword = "kw" + newName();
        String man = newName(), woman = newName();
        // The filter sets gender to "Male" while the woman has a location nearby. Only the man is
        // expected, so the search is by new users and applies the gender.
        account(man, "aboutme", keyword); // no location: only a search by new users finds him
        account(woman, "gender", "f", "aboutme", keyword, "latitude", "48.86", "longitude", "2.35");
        ChatApp.getApp().setPreference("preference_radar_filter_search_by", "New Users");
        ChatApp.getApp().setPreference("preference_radar_filter_gender", "Male");
        ChatApp.getApp().setPreference("preference_radar_filter_query", keyword);
        deviceAt(48.85, 2.35);
        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        ListView list = radarList(home);
        waitForRow(list, man);
        Map<String, String> rows = rows(list);
        assertEquals(Arrays.asList(man), Arrays.asList(rows.keySet().toArray()));
        // A user without a location shows "unknown" instead of a distance.
        assertEquals("unknown", rows.get(man));
    }

    @Test
    public void distancesInKilometresStayTheSameOnEveryVisit() throws Exception {
        logIn();
        String near = newName();
        account(near, "latitude", "48.86", "longitude", "2.35");
        // Stored as a boolean, not a string.
        ChatApp.getApp().setPreference("preference_distance_miles", false);
        deviceAt(48.85, 2.35);
        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        ListView list = radarList(home);
        waitForRow(list, near);
        // The same 0.01° as in the first test is about 1.11 km, shown as "1.1 kilometers".
        assertEquals("1.1 kilometers", rows(list).get(near));
        assertEquals("1.1 kilometers away", text(profile(near), R.id.txtDistance));
        // Opening the profile a second time must not convert the distance again.
        assertEquals("1.1 kilometers away", text(profile(near), R.id.txtDistance));
    }

    @Test
    public void manualLocationSetOnTheMap() throws Exception {
        logIn();
        ActivityController<HomeActivity> home = home(R.id.tab_settings);
        home.get().findViewById(R.id.btn_general).performClick();
        SettingsGeneralActivity general = openNext(home.get(), SettingsGeneralActivity.class);
        general.findViewById(R.id.kv_editBruteLocation).performClick();
        EditLocationActivity edit = openNext(general, EditLocationActivity.class);
        // The edit screen greets with a dialog on opening.
        assertEquals("Welcome to World ChatApp!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // no device location: the map shows the whole world (zoom 2) around 0,0; tap 100 px above and 20 px right of it
        View map = edit.findViewById(R.id.edit_location_map);
        // At zoom 2 the world is 1024 px wide, so one pixel is 360/1024 ≈ 0.3516°. 100 px up is
        // about 35.16° of latitude and 20 px right about 7.03° of longitude.
        float x = map.getWidth() / 2f + 20, y = map.getHeight() / 2f - 100;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        edit.findViewById(R.id.btn_set_brute_location).performClick();
        assertEquals("Successfully set location", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        double degreesPerPixel = 360 / 1024.0;
        assertEquals(100 * degreesPerPixel, Double.parseDouble(ChatApp.getApp().getPreference("preference_brute_location_lat").toString()), 1e-6);
        assertEquals(20 * degreesPerPixel, Double.parseDouble(ChatApp.getApp().getPreference("preference_brute_location_lng").toString()), 1e-6);
        assertEquals("true", ChatApp.getApp().getPreference("preference_enable_brute_location").toString());

        // the radar now searches from there, though the device has a location of its own
        deviceAt(48.85, 2.35);
        String there = newName();
        // Placed 0.01° east of the chosen point, so only a search from the manual location finds
        // this account nearby.
        account(there, "latitude", String.valueOf(100 * degreesPerPixel), "longitude", String.valueOf(20 * degreesPerPixel + 0.01));
        home.get().findViewById(R.id.tab_radar).performClick();
        waitForRow(radarList(home), there);
        // The server gets the manual latitude, not the device's 48.85.
        assertEquals(100 * degreesPerPixel, serverLocation()[0], 1e-6);
    }

    @Test
    public void manualLocationTurnedOffInGeneralSettings() throws Exception {
        logIn();
        ChatApp.getApp().setPreference("preference_brute_location_lat", 10.0);
        ChatApp.getApp().setPreference("preference_brute_location_lng", 20.0);
        ChatApp.getApp().setPreference("preference_enable_brute_location", true);
        // the device's fix, as LocationUtils saves it on every update
        ChatApp.getApp().setPreference("preference_default_location_lat", 48.85);
        ChatApp.getApp().setPreference("preference_default_location_lng", 2.35);
        String near = newName();
        account(near, "latitude", "48.86", "longitude", "2.35");
        // Settings are opened straight from an intent, without the home screen.
        SettingsGeneralActivity general = ContactJobsTest.open(SettingsGeneralActivity.class,
                new Intent(ChatApp.getApp(), SettingsGeneralActivity.class));
        View enabled = general.findViewById(R.id.kv_enableBruteLocation);
        assertTrue(((KeyValueCheckbox) enabled).isChecked());
        // Unticking writes the preference as the string "false".
        enabled.performClick();
        assertEquals("false", ChatApp.getApp().getPreference("preference_enable_brute_location").toString());

        ActivityController<HomeActivity> home = home(R.id.tab_radar);
        waitForRow(radarList(home), near);
        // With the manual location off, the search sends the saved device fix.
        assertEquals(48.85, serverLocation()[0], 1e-9);
    }
}
