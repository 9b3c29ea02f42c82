/*
 * Drives SurveyEntryActivity under Robolectric through one stored survey that has a question of
 * each type in QS. Before each test, the Harness signs in, a survey JSON is built from QS and
 * parsed into SurveyJSON, and the survey and its question rows are written to the app's database.
 * The helpers open the activity, read the page on screen, step the pager one page forward and read
 * stored answers back by case key. The first test answers every page from the launcher, finishes,
 * checks what was stored and reopens the case from the queue. The second checks skip logic and
 * that a required question stops the finish.
 */
package com.echo.geotag.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.echo.geotag.App;
import com.echo.geotag.ClientChoiceActivity;
import com.echo.geotag.EAProvider;
import com.echo.geotag.Harness;
import com.echo.geotag.MainActivity;
import com.echo.geotag.R;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.queue.QueueActivity;
import com.echo.geotag.queue.QueueEntriesFragment;
import com.echo.geotag.responses.SurveyJSON;
import com.echo.geotag.widgets.DrawingActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SurveyEntryActivityTest {
    // One question of each type, stored as a pull stores them; the OE page shows only after "No",
    // the DATE page only when the first option ranked is A or B.
    static final String[] QS = {"MC',mc_choices:['Yes','No'],required:true",
            "OE',logic_sq:'1',logic_value_pass:['B'],settings:{validation:{minLength:'3',maxLength:'10'}}",
            "NUMBER',required:true,settings:{validation:{minValue:'0',maxValue:'500'}}",
            "MS',mc_choices:['A','B','C']", "RANK',mc_choices:['A','B','C']", "DATE',logic_sq:'5',logic_value_pass:['A','B']", "TIME'", "GEO'",
            "PHOTO'", "DRAW'", "BARCODE',settings:{validation:{minLength:'8'}}", "INFO'"};
    /**
     * Signed-in app, set anew before each test; its gson, content resolver and locHelper are used
     * below.
     */
    App app;
    /**
     * JUnit builds a new instance for each test, so this captures the zone before
     * storePulledSurvey replaces it, and restoreZone puts it back for later tests.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void storePulledSurvey() {
        // Screens used by touch, as on a phone: with keyboard focus the time picker's hour field
        // puts back its old value when the page is left.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi")); // where the agents work
        app = Harness.signIn("ann@example.com", "annpass1", "1");
        StringBuilder ids = new StringBuilder(), sqs = new StringBuilder();
        // Numbers run from 1, so question i gets key "q" + i and qid i. Each QS entry is spliced
        // in after "qtype:'" so that its first quote closes the type. For i = 1 this gives
        // {key:'q1',qid:'1',eid:'1',survey_key:'s1',text:'Question',qtype:'MC',mc_choices:['Yes','No'],required:true}.
        for (int i = 1; i <= QS.length; i++) {
            ids.append(",'").append(i).append("'");
            sqs.append(",{key:'q").append(i).append("',qid:'").append(i)
                    .append("',eid:'1',survey_key:'s1',text:'Question',qtype:'").append(QS[i - 1]).append("}");
        }
        // substring(1) drops the leading comma of each list; the text uses single quotes and
        // unquoted names, so it relies on app.gson reading it leniently.
        SurveyJSON r = app.gson.fromJson("{success:true,survey:{key:'s1',eid:'1',name:'Visit',status:2,type:1,q_id_list:["
                + ids.substring(1) + "]},sqs:[" + sqs.substring(1) + "]}", SurveyJSON.class);
        r.survey.SaveToDB(app);
        ContentValues[] values = new ContentValues[r.sqs.size()];
        for (int i = 0; i < values.length; i++) values[i] = r.sqs.get(i).getValues();
        // All question rows go in one bulkInsert under the survey key "s1" appended to the URI.
        app.getContentResolver().bulkInsert(Uri.withAppendedPath(EAProvider.QUESTION_IN_SURVEY_URI, "s1"), values);
    }

    /**
     * setup() takes the activity through creation to a resumed, visible state; settling afterwards
     * lets the first page load before a test reads it.
     */
    static SurveyEntryActivity open(Intent i) {
        SurveyEntryActivity a = Robolectric.buildActivity(SurveyEntryActivity.class, i).setup().get();
        Harness.settle();
        return a;
    }

    /**
     * Reads the fragment of the current pager item, so checks always see the page on screen.
     */
    static QuestionFragment page(SurveyEntryActivity a) {
        return a.adapter.getFragment(a.pager.getCurrentItem());
    }

    /**
     * Asks for the next page as a swipe would; the activity decides where the pager ends up,
     * staying put on invalid input or jumping past pages whose logic fails.
     */
    static void next(SurveyEntryActivity a) {
        a.pager.setCurrentItem(a.pager.getCurrentItem() + 1);
        Harness.settle();
    }

    /**
     * On the photo and drawing pages the button is the first child of the image view's parent.
     */
    static View button(View sibling) {
        return ((ViewGroup) sibling.getParent()).getChildAt(0);
    }

    /**
     * Returns null when no answer row exists for question "q" + q of the case.
     */
    String answer(String cskey, int q) {
        ClientSurveyResponse r = ClientSurveyResponse.GetAnswer(app, cskey, "q" + q, "1", null, false);
        return r == null ? null : r.response;
    }

    /**
     * Goes from the launcher through all twelve pages, finishes the case and reopens it from the
     * queue.
     */
    @Test
    public void caseFromLauncherAnsweredFinishedAndReopenedFromQueue() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        ListView lv = m.findViewById(R.id.lvSurveys);
        // Only survey "s1" is stored, so row 0 is that survey.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        SurveyEntryActivity a = open(shadowOf(m).getNextStartedActivity());
        String cskey = a.cs.key;

        // Radio ids follow option order from 1, so id 2 is "No"; it is stored as "2" and lets the
        // OE page show.
        page(a).rgMC.check(2);
        next(a);
        // Two characters is under the OE minLength of 3.
        page(a).etOE.setText("ab");
        next(a);
        next(a);
        assertEquals(1, a.pager.getCurrentItem()); // too short: the page stays, also when left again
        page(a).etOE.setText("closed");
        next(a);
        // 600 is above the NUMBER maxValue of 500.
        page(a).etNumber.setText("600");
        next(a);
        assertEquals(2, a.pager.getCurrentItem()); // out of range: the page stays
        assertNull(answer(cskey, 3)); // and the answer is not stored
        page(a).etNumber.setText("42");
        next(a);
        // Checkbox ids 1 and 3 are options A and C, stored as "1,3".
        page(a).llHolder.findViewById(1).performClick();
        page(a).llHolder.findViewById(3).performClick();
        next(a);
        ((Spinner) page(a).llHolder.findViewById(2)).setSelection(1);
        ((Spinner) page(a).llHolder.findViewById(3)).setSelection(2);
        // Spinner 1 keeps index 0 while spinners 2 and 3 take 1 and 2, giving "0,1,2". With A
        // ranked first, the DATE page's logic passes.
        Harness.settle();
        next(a);
        // Months are zero-based, so 0 is January and the date is stored as "2024-01-15".
        page(a).dpDate.updateDate(2024, 0, 15);
        next(a);
        // The minute is stored with two digits, as "14:05".
        page(a).tpTime.setHour(14);
        page(a).tpTime.setMinute(5);
        next(a);
        Location fix = new Location("gps");
        fix.setLatitude(1.5);
        fix.setLongitude(36.75);
        fix.setAccuracy(10);
        // The fix is given to locHelper before the button reads it; the stored answer holds
        // latitude and longitude only.
        app.locHelper.changeLocation(fix);
        page(a).getView().findViewById(R.id.btnLocChooser).performClick();
        next(a);

        // With the permission granted, the click starts the capture intent at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        button(page(a).ivCurrPhoto).performClick();
        IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        String photo = ((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Writes bytes to the EXTRA_OUTPUT file as a camera would; the result carries no data
        // intent, and the answer is that path.
        Files.write(new File(photo).toPath(), new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        next(a);

        button(page(a).ivDrawing).performClick();
        IntentForResult draw = shadowOf(a).getNextStartedActivityForResult();
        DrawingActivity d = Robolectric.buildActivity(DrawingActivity.class, draw.intent).setup().visible().get();
        Harness.settle();
        View canvas = d.findViewById(android.R.id.content);
        canvas = ((ViewGroup) canvas).getChildAt(0);
        // A stroke from (10,10) through (60,80) to (90,40), sent to the drawing view, which is the
        // first child of the content view.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
        shadowOf(d).clickMenuItem(1);
        assertTrue(d.isFinishing());
        String drawing = shadowOf(d).getResultIntent().getStringExtra("path");
        assertTrue(drawing.endsWith(".png") && new File(drawing).length() > 0);
        // Hands the drawing activity's code and intent back to the survey, which stores the "path"
        // extra as the q10 answer.
        shadowOf(a).receiveResult(draw.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        next(a);

        page(a).btnScan.performClick();
        IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // Eight digits meets the BARCODE minLength of 8.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "12345678").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
        ViewGroup serials = (ViewGroup) page(a).btnScan.getParent();
        serials.getChildAt(serials.getChildCount() - 1).performClick(); // Done
        Harness.settle();
        // Index 11 is the twelfth and last page, INFO.
        assertEquals(11, a.pager.getCurrentItem());
        shadowOf(a).clickMenuItem(R.id.client);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClientChoiceActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picked phone comes back as "cust_phone" and ends up in the case's client_phone.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("cust_phone", "254712345678"));
        shadowOf(a).clickMenuItem(R.id.finish);
        assertTrue(a.isFinishing());

        // INFO takes no input, so q12 has no answer row.
        String[] expected = {"2", "closed", "42", "1,3", "0,1,2", "2024-01-15", "14:05", "1.5,36.75",
                photo, drawing, "12345678", null};
        for (int q = 1; q <= expected.length; q++)
            assertEquals("q" + q, expected[q - 1], answer(cskey, q));
        ClientSurvey cs = ClientSurvey.GetByKey(app, cskey);
        // A finished case has status 2; the unfinished case in the other test keeps status 1.
        assertEquals(2, cs.status);
        assertEquals(91, cs.getProgress());
        assertEquals("254712345678", cs.client_phone);

        // The finished case is listed in the queue's surveys tab and opens again with its answers.
        QueueActivity qa = Robolectric.buildActivity(QueueActivity.class).setup().get();
        Harness.settle();
        QueueEntriesFragment tab = (QueueEntriesFragment) qa.getSupportFragmentManager().findFragmentByTag("surveys");
        assertEquals(1, tab.adapter.getCount());
        // The item click starts the tab's action mode, whose i_edit action opens the case again.
        tab.lv.performItemClick(tab.adapter.getView(0, null, tab.lv), 0, 0);
        tab.mActionMode.getMenu().performIdentifierAction(R.id.i_edit, 0);
        SurveyEntryActivity b = open(shadowOf(qa).getNextStartedActivity());
        assertEquals(cskey, b.cs.key);
        // Reopening restores the stored choice, so radio id 2 is checked again.
        assertEquals(2, page(b).rgMC.getCheckedRadioButtonId());
        // With "No" restored, the next page is OE, holding its stored text.
        next(b);
        assertEquals("closed", page(b).etOE.getText().toString());
    }

    /**
     * Opens the survey by key, without the launcher, to test skip logic and the required check.
     */
    @Test
    public void skipLogicPassesOverAPageAndARequiredQuestionStopsTheFinish() {
        SurveyEntryActivity a = open(new Intent(app, SurveyEntryActivity.class).putExtra("skey", "s1"));
        // Radio id 1 is "Yes", which fails the logic of OE.
        page(a).rgMC.check(1);
        next(a);
        assertEquals(2, a.pager.getCurrentItem()); // "Yes" fails the OE page's logic
        // Jumps straight to the last page, leaving the required NUMBER question unanswered.
        a.pager.setCurrentItem(11);
        Harness.settle();
        shadowOf(a).clickMenuItem(R.id.finish);
        assertEquals(2, a.pager.getCurrentItem()); // the required NUMBER page is shown
        assertFalse(a.isFinishing());
        assertEquals(1, ClientSurvey.GetByKey(app, a.cs.key).status);
        // The skipped OE page stored nothing.
        assertNull(answer(a.cs.key, 2));
    }
}
