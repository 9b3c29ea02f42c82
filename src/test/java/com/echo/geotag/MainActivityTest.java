package com.echo.geotag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.echo.geotag.objects.Survey;
import com.echo.geotag.surveys.SurveyEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The start: the launcher, and the settings it reaches. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void storeSurvey(App app) {
        new Survey("srv-1", "1", "Shop visit", 2, 1, new ArrayList<>(), 1, 1, "", "", false).SaveToDB(app);
    }

    @Test
    public void signedOutOpensSignIn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInListsSurveysAndOpensANewCase() throws Exception {
        App app = Harness.signIn("ben@example.com", "benpass1", "1");
        storeSurvey(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView lv = a.findViewById(R.id.lvSurveys);
        Harness.waitFor(() -> lv.getCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveyEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("srv-1", next.getStringExtra("skey"));
    }

    @Test
    public void settingsChooseEnterpriseAndClearData() {
        App app = App.getInstance();
        app.doLogin("ann@example.com", "annpass1", "1", "KES", Arrays.asList("Nairobi"), "Nairobi", true,
                new ArrayList<>(Arrays.asList("acc-11", "acc-12")),
                new ArrayList<>(Arrays.asList("Coast Traders", "Lake Supplies")),
                new ArrayList<>(Arrays.asList("1", "2")));
        EAPref.loadPreferences(app);
        storeSurvey(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        PreferenceFragment prefs = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(prefs.findPreference(EAPref.KEY_SERIAL_ALERT));
        ListPreference enterprises = (ListPreference) prefs.findPreference("active_enterprises");
        assertEquals(2, enterprises.getEntries().length);
        enterprises.getOnPreferenceChangeListener().onPreferenceChange(enterprises, "2");
        EAPref.loadPreferences(app);
        assertEquals("2", EAPref.auth_eid);

        shadowOf(s).clickMenuItem(R.id.clear_data);
        assertNull(Survey.GetByKey(s, "srv-1"));
    }
}
