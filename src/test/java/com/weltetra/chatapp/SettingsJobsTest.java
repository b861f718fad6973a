/*
 * Drives the general settings screen, a KeyValueCheckbox and the settings tab of HomeActivity
 * through Robolectric, checking what each control shows before and after clicks. The first test
 * flips four settings, runs PushJobsTest.restartApp and builds a new activity, so the values it
 * reads must come from saved state and not from the old instance. The other tests follow a started
 * intent into the terms screen and open each social dialog in turn.
 */
package com.weltetra.chatapp;

import android.app.Dialog;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.customviews.KeyValueCheckbox;
import com.weltetra.chatapp.settings.SettingsGeneralActivity;
import com.weltetra.chatapp.uk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTest {

    /**
     * Finds the view by id and casts it to CheckBox, so the id must name a CheckBox on the
     * activity's current layout.
     */
    private static boolean checked(SettingsGeneralActivity general, int id) {
        return ((CheckBox) general.findViewById(id)).isChecked();
    }

    @Test
    public void generalSwitchesAreSavedAndShownAfterARestart() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the asserts.
        SettingsGeneralActivity general = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        // A fresh state is expected to start with all three switches checked.
        assertTrue(checked(general, R.id.checkboxNotifications));
        assertTrue(checked(general, R.id.checkboxNotificationSounds));
        assertTrue(checked(general, R.id.checkboxMetric));
        // The notification and distance-unit checkboxes are toggled by clicking their buttons,
        // while the sound checkbox is clicked directly.
        general.findViewById(R.id.buttonNotifications).performClick();
        general.findViewById(R.id.checkboxNotificationSounds).performClick();
        general.findViewById(R.id.buttonChangeDistanceUnit).performClick();
        general.findViewById(R.id.kv_enableBruteLocation).performClick();
        assertFalse(checked(general, R.id.checkboxNotifications));
        assertFalse(checked(general, R.id.checkboxNotificationSounds));
        assertFalse(checked(general, R.id.checkboxMetric));

        // A new activity is built after the restart, so the values read below come from saved
        // state and not from the views changed above.
        PushJobsTest.restartApp();
        general = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        assertFalse(checked(general, R.id.checkboxNotifications));
        assertFalse(checked(general, R.id.checkboxNotificationSounds));
        assertFalse(checked(general, R.id.checkboxMetric));
        assertTrue(((KeyValueCheckbox) general.findViewById(R.id.kv_enableBruteLocation)).isChecked());
        // Kilometres are what the moments filter now offers.
        FilterMomentsActivity filter = Robolectric.buildActivity(FilterMomentsActivity.class).setup().get();
        assertEquals("4020 km", ((KeyValueButton) filter.findViewById(R.id.kvbtn_max_distance)).getValueText());
    }

    @Test
    public void checkboxRowShowsItsStartingValue() {
        // The constructor is expected to read valueChecked from the attribute set as the row's
        // starting state, and one click is expected to flip it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.valueChecked, "true").build();
        KeyValueCheckbox row = new KeyValueCheckbox(ChatApp.getApp(), attrs);
        assertTrue(row.isChecked());
        row.performClick();
        assertFalse(row.isChecked());
    }

    @Test
    public void termsAndPrivacyOpenFromGeneralSettings() {
        SettingsGeneralActivity general = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        general.findViewById(R.id.buttonPrivacy).performClick();
        // Takes the intent the privacy click recorded and passes it to the terms screen, so any
        // extras it carries reach that screen.
        Intent terms = shadowOf(general).getNextStartedActivity();
        ViewTermsActivity screen = Robolectric.buildActivity(ViewTermsActivity.class, terms).setup().get();
        // Only the heading of the terms text is pinned, with startsWith.
        assertTrue(((TextView) screen.findViewById(R.id.txtTerms)).getText().toString().startsWith("Terms and Conditions of Use"));
    }

    @Test
    public void socialButtonsOpenTheirPagesInADialog() throws Exception {
        logIn();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_settings).performClick();
        // The settings buttons are not expected right after the tab click, so the test polls until
        // one of them exists.
        waitUntil(() -> home.findViewById(R.id.btn_like_facebook) != null);
        // buttons and pages are parallel arrays, so each button is matched by index to the URL
        // prefix its dialog must load.
        int[] buttons = { R.id.btn_like_facebook, R.id.btn_follow_instagram, R.id.btn_follow_twitter, R.id.btn_follow_tumblr };
        String[] pages = { "http://www.facebook.com/plugins/like.php", "https://instagram.com/oauth/authorize/",
                "https://twitter.com/intent/user", "http://platform.tumblr.com/v1/follow_button.html" };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // The latest dialog is the one this iteration's click opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            String url = shadowOf((WebView) dialog.findViewById(R.id.webView1)).getLastLoadedUrl();
            // The URL is the failure message, so a mismatch shows what was really loaded. Only the
            // prefix is checked.
            assertTrue(url, url.startsWith(pages[i]));
            // The close button must hide the dialog before the next button is tried.
            dialog.findViewById(R.id.btnCloseOverlay).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
