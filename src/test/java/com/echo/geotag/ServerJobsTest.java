package com.echo.geotag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.echo.geotag.objects.Client;
import com.echo.geotag.objects.Survey;
import com.echo.geotag.surveys.PullSurveysActivity;
import com.echo.geotag.tag.TagActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** The jobs that call the backend from their own screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    BackendStub stub;

    @Before
    public void start() throws Exception {
        stub = Harness.backend();
    }

    @After
    public void stop() {
        stub.stop();
    }

    private static AuthenticateActivity signInWith(String login, String pw) {
        AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etLogin)).setText(login);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pw);
        a.doAuthenticate(null);
        Harness.runServices();
        EAPref.loadPreferences(App.getInstance());
        return a;
    }

    @Test
    public void signInWithOneEnterpriseOrChooseAmongTwo() {
        AuthenticateActivity one = signInWith("ben@example.com", "benpass1");
        assertEquals("1", EAPref.auth_eid);
        assertTrue(one.isFinishing());

        AuthenticateActivity two = signInWith("ann@example.com", "annpass1");
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EAPref.loadPreferences(App.getInstance());
        assertEquals("2", EAPref.auth_eid);
        assertEquals("ann@example.com", EAPref.auth_account);
        assertTrue(two.isFinishing());
    }

    @Test
    public void badInputSendsNothing() {
        AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etLogin)).setText("b");
        a.doAuthenticate(null);
        assertNotNull(((EditText) a.findViewById(R.id.etLogin)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.etPassword)).getError());
        assertEquals(0, Harness.runServices());
    }

    @Test
    public void refusedSignInOpensResetWhichPosts() {
        AuthenticateActivity a = signInWith("ben@example.com", "wrong");
        assertNull(EAPref.auth_eid);
        assertTrue(!a.isFinishing());
        AlertDialog reset = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // empty e-mail
        assertEquals(0, Harness.runServices());

        a.showForgotDialog(null);
        reset = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.etEmail)).setText("ben@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.runServices();
        assertEquals("ben@example.com", stub.resets.get(0));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileLoadsAndChangesPassword() {
        Harness.signIn("ben@example.com", "benpass1", "1");
        AccountProfileActivity p = Robolectric.buildActivity(AccountProfileActivity.class).setup().get();
        Harness.runServices();
        assertEquals("ben@example.com", ((EditText) p.findViewById(R.id.etEmail)).getText().toString());
        // The GET names the account in its URL but carries the password in its body.
        assertTrue(stub.queries.get(0).contains("account="));
        assertFalse(stub.queries.get(0).contains("password"));

        p.showChangePassword(null);
        ((EditText) p.findViewById(R.id.etOldPassword)).setText("benpass1");
        ((EditText) p.findViewById(R.id.etNewPassword)).setText("newpass9");
        ((EditText) p.findViewById(R.id.etNewPassword2)).setText("newpass8");
        p.saveAgent(null);
        assertEquals(0, Harness.runServices());

        ((EditText) p.findViewById(R.id.etNewPassword2)).setText("newpass9");
        p.saveAgent(null);
        Harness.runServices();
        assertEquals("newpass9", stub.passwords.get("ben@example.com"));
        EAPref.loadPreferences(App.getInstance());
        assertEquals("newpass9", EAPref.auth_pw);
    }

    @Test
    public void geotagIsStoredAndFormCleared() {
        App app = Harness.signIn("ben@example.com", "benpass1", "1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TagActivity t = Robolectric.buildActivity(TagActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-1.28);
        fix.setLongitude(36.82);
        fix.setAccuracy(12);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location Accuracy: 12 meters", ((TextView) t.findViewById(R.id.tvHint)).getText().toString());

        ((EditText) t.findViewById(R.id.etName)).setText("Café Jamhuri");
        ((EditText) t.findViewById(R.id.etPhone)).setText("254733000004");
        t.tryTag(null);
        Harness.runServices();
        assertEquals("254733000004", stub.geotags.get(0).get("phone"));
        assertEquals("Café Jamhuri", stub.geotags.get(0).get("name"));
        assertEquals("-1.28", stub.geotags.get(0).get("lat"));
        assertEquals("", ((EditText) t.findViewById(R.id.etPhone)).getText().toString());

        // An answer that is not JSON is a failure: the form is kept and a message shown.
        ((EditText) t.findViewById(R.id.etPhone)).setText("254733000005");
        Bundle page = new Bundle();
        page.putInt("status", 3);
        page.putString("result", "<html>Bad gateway</html>");
        t.onReceiveResult(9, page);
        assertEquals("254733000005", ((EditText) t.findViewById(R.id.etPhone)).getText().toString());
        assertEquals("Tagging failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupStoresClientAndDetailsShowPhotoAndRefresh() throws Exception {
        Harness.signIn("ben@example.com", "benpass1", "1");
        ClientBrowseActivity b = Robolectric.buildActivity(ClientBrowseActivity.class).setup().get();
        // The same number is a client of another enterprise too.
        new Client("c-9", "Mary Other", "254711000001", null, null, "g9", 0, "2", null).SaveToDB(b);
        ((EditText) b.findViewById(R.id.searchEt)).setText("0711000001");
        b.doLookup(null);
        Harness.runServices();
        Client c = Client.GetByPhone(b, "254711000001", "1");
        assertEquals("Mary Shop", c.name);
        // The local list shows this enterprise's client only.
        ((EditText) b.findViewById(R.id.searchEt)).setText("0711000001");
        assertTrue(Harness.waitFor(() -> b.adapter.getCount() == 1));

        ClientDetailActivity d = Robolectric.buildActivity(ClientDetailActivity.class,
                new Intent().putExtra("cid", c.id)).setup().get();
        assertEquals("254711000001", ((TextView) d.findViewById(R.id.tvPhone)).getText().toString());
        // The photo comes over plain HTTP from the stand-in's port.
        ImageView photo = d.findViewById(R.id.ivPhoto);
        // Picasso hands its results on in batches, after 200 ms of the app's clock.
        assertTrue(Harness.waitFor(() -> {
            SystemClock.sleep(50);
            return photo.getDrawable() != null;
        }));
        assertEquals(1, stub.imagesServed.get());
        d.doRefresh(null);
        Harness.runServices();
        assertEquals("Mary Shop", d.getTitle().toString());
        d.startCall(null);
        assertEquals("tel:+254711000001", shadowOf(d).getNextStartedActivity().getData().toString());
    }

    @Test
    public void pullStoresSurveyWithQuestions() {
        Harness.signIn("ben@example.com", "benpass1", "1");
        PullSurveysActivity p = Robolectric.buildActivity(PullSurveysActivity.class).setup().get();
        Harness.runServices();
        ListView lv = p.findViewById(R.id.lvSurveys);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        p.doPull(null);
        Harness.runServices();
        assertEquals("Shop visit", Survey.GetByKey(p, "srv-1").name);
        Cursor q = p.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.QUESTION_IN_SURVEY_URI, "srv-1"), null, null, null, null);
        assertEquals(13, q.getCount());
        q.close();
        assertTrue(p.isFinishing());
    }

    @Test
    public void pullShowsAListThatCameWhilePausedAndReportsAFailedOne() {
        Harness.signIn("ben@example.com", "benpass1", "1");
        ActivityController<PullSurveysActivity> c = Robolectric.buildActivity(PullSurveysActivity.class).setup();
        c.pause();
        Harness.runServices();
        c.resume();
        assertEquals(1, c.get().lvSurveys.getAdapter().getCount());

        stub.stop();
        c.get().doGetList();
        Harness.runServices();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection Error: "));
    }
}
