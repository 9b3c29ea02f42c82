/*
 * Checks the activity report screen. It groups stored cases by local day and survey, counts them
 * by sync state, narrows them by survey and date range, and opens a day's cases on tap. The
 * @Before step pulls the survey lists, saves cases at fixed offsets from today and opens the
 * report from the queue screen's menu. rows() and openRow() read what the list and detail screens
 * render. settle() must run after each change, because the report fills in from background work.
 */
package com.echo.geotag.activityReport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.echo.geotag.Harness;
import com.echo.geotag.R;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.queue.QueueActivity;
import com.echo.geotag.surveys.PullSurveysActivity;
import com.echo.geotag.widgets.DateDisplayPicker;

import org.jetbrains.anko.AsyncKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendStub;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ActivityReportListActivityTest {
    BackendStub stub;
    /**
     * Start of the current local day in epoch seconds. JUnit builds a new instance per test, so
     * each test computes it afresh. Cases are placed at today + 36000, that is 10:00 local, plus a
     * few seconds.
     */
    int today = Util.alignToTimezoneDayStart((int) Util.nowTimestamp());
    ActivityReportListActivity report;

    /** Survey names come from pulling the survey lists of 1 and 2; cases on two days and 40 days back. */
    @Before
    public void open() throws Exception {
        stub = Harness.backend();
        // The loop ends on enterprise 1, so that is the one signed in when the cases are saved and
        // the report opens.
        for (String eid : new String[]{"2", "1"}) {
            Harness.signIn("ann@example.com", "annpass1", eid);
            Robolectric.buildActivity(PullSurveysActivity.class).setup();
            Harness.runServices();
        }
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        // Statuses of six Shop visit cases, saved at 10:00:00 to 10:00:05 today. The first test's
        // counts follow from them: 5 and 6 count as Synced (2), 3 as Syncing (1), and the two 2s
        // as Unsynced (2), while 1 is not counted.
        int[] todayShop = {5, 6, 3, 2, 2, 1};
        for (int i = 0; i < todayShop.length; i++) save(queue, "srv-1", today + 36000 + i, todayShop[i]);
        save(queue, "srv-3", today + 36000, 4);
        // Yesterday's case has status 7, which the report counts as Syncing. The case 40 days back
        // lies outside the default range and appears only once the second test widens it.
        save(queue, "srv-1", today - 86400 + 36000, 7);
        save(queue, "srv-1", today - 40 * 86400 + 36000, 5);
        shadowOf(queue).clickMenuItem(R.id.activity_report);
        Intent next = shadowOf(queue).getNextStartedActivity();
        report = Robolectric.buildActivity(ActivityReportListActivity.class, next).setup().visible().get();
        settle();
    }

    @After
    public void stop() {
        stub.stop();
    }

    void save(QueueActivity a, String skey, int ts, int status) {
        // Keys are "k" + survey key + timestamp, so each saved case has its own key. The
        // description takes "p" plus the offset from today, so today + 36003 becomes p36003.
        new ClientSurvey("k" + skey + ts, "1", "ann@example.com", null, null, "p" + (ts - today),
                skey, status, ts, ts, 100, null, 0, 0).SaveToDB(a);
    }

    /** Lets the report's background queries finish and their LiveData reach the screen. */
    static void settle() throws Exception {
        // Queues a no-op on the executor that doAsync uses and blocks on its result. It then idles
        // the main looper, so values posted back from the background are delivered.
        AsyncKt.doAsync("", c -> Unit.INSTANCE).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists the cases that a tap on the report's row opens. */
    List<String> openRow(int position) {
        ListView list = report.findViewById(R.id.reportList);
        // A click with a null view still reaches the list's item listener. The code below expects
        // that listener to have started the detail activity.
        list.performItemClick(null, position, 0);
        Intent detail = shadowOf(report).getNextStartedActivity();
        assertEquals(ActivityReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        ActivityReportDetailActivity a = Robolectric.buildActivity(ActivityReportDetailActivity.class, detail).setup().get();
        RecyclerView cases = a.findViewById(R.id.activityReportCases);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) cases.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position is bound through a view holder of type 0, including the header at
            // position 0.
            RecyclerView.ViewHolder h = adapter.createViewHolder(cases, 0);
            adapter.bindViewHolder(h, i);
            View v = h.itemView;
            shown.add(((TextView) v.findViewById(R.id.caseDescription)).getText() + " | "
                    + ((TextView) v.findViewById(R.id.caseStatus)).getText());
        }
        return shown;
    }

    List<String> rows() {
        ListView list = report.findViewById(R.id.reportList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView date = v.findViewById(R.id.rowDate);
            // The date shows only on a day's first row. Today's Stock check row sits below today's
            // Shop visit row, so it has none.
            out.add((date.getVisibility() == View.VISIBLE ? date.getText() + " " : "")
                    + ((TextView) v.findViewById(R.id.rowName)).getText() + ": "
                    + ((TextView) v.findViewById(R.id.rowCounts)).getText());
        }
        return out;
    }

    static String day(int ts) {
        return Util.epoch_to_date(ts, "yyyy-MM-dd");
    }

    @Test
    public void countsPerDayAndSurveyAndTapShowsTheDaysCases() {
        assertEquals(Arrays.asList(
                day(today) + " Shop visit: Synced 2  Syncing 1  Unsynced 2  Error 0",
                "Stock check: Synced 0  Syncing 0  Unsynced 0  Error 1",
                day(today - 86400) + " Shop visit: Synced 0  Syncing 1  Unsynced 0  Error 0"), rows());

        // Five rows follow the header. p36005, with status 1, is dropped, and the rest run newest
        // first from p36004 down to p36000.
        List<String> shown = openRow(0);
        // the header, then the day's cases newest first; the one in progress (status 1) is left out
        String at = " started  " + Util.epoch_to_date(today + 36000, "hh:mm a") + " | ";
        assertEquals(Arrays.asList("Shop visit | " + day(today), "Case for p36004" + at + "Unsynced", "Case for p36003" + at + "Unsynced",
                "Case for p36002" + at + "Syncing", "Case for p36001" + at + "Archived", "Case for p36000" + at + "Synced"), shown);
    }

    @Test
    public void surveyFilterAndDateRangeNarrowTheRows() throws Exception {
        Spinner survey = report.findViewById(R.id.reportSurvey);
        assertEquals("Stock check", survey.getAdapter().getItem(1));
        survey.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(Arrays.asList(day(today) + " Stock check: Synced 0  Syncing 0  Unsynced 0  Error 1"), rows());

        survey.setSelection(0);
        Calendar c = Calendar.getInstance();
        // Start is 41 days back and end is 40 days after that, which is yesterday. The range holds
        // yesterday's case and the 40-day-old case but not today's.
        c.add(Calendar.DAY_OF_MONTH, -41);
        ((DateDisplayPicker) report.findViewById(R.id.reportStart)).onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, 40);
        ((DateDisplayPicker) report.findViewById(R.id.reportEnd)).onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(Arrays.asList(
                day(today - 86400) + " Shop visit: Synced 0  Syncing 1  Unsynced 0  Error 0",
                day(today - 40 * 86400) + " Shop visit: Synced 1  Syncing 0  Unsynced 0  Error 0"), rows());
    }

    /** At UTC+3 a case at 01:30 and one at 23:30 local stand on their own day, picked as the range. */
    @Test
    public void casesNearLocalMidnightStandOnTheirLocalDay() throws Exception {
        TimeZone was = TimeZone.getDefault();
        // At UTC+3, 01:30 local is 22:30 UTC on the previous day, so the two cases fall on
        // different UTC dates but on one local date. The finally block restores the previous
        // default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Dar_es_Salaam"));
        try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -3);
            c.set(Calendar.HOUR_OF_DAY, 1);
            c.set(Calendar.MINUTE, 30);
            c.set(Calendar.SECOND, 0);
            int early = (int) (c.getTimeInMillis() / 1000);
            // 22 hours after 01:30 gives 23:30 on the same local day.
            int late = early + 22 * 3600;
            for (int ts : new int[]{early, late})
                new ClientSurvey("k" + ts, "1", "ann@example.com", null, null, "p" + ts, "srv-3", 2, ts, ts, 100, null, 0, 0).SaveToDB(report);
            // A new report screen is opened after the zone change and the two saves.
            report = Robolectric.buildActivity(ActivityReportListActivity.class).setup().visible().get();
            settle();
            for (int id : new int[]{R.id.reportStart, R.id.reportEnd})
                ((DateDisplayPicker) report.findViewById(id)).onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            shadowOf(Looper.getMainLooper()).idle();
            settle();
            // Status 2 counts as Unsynced, hence Unsynced 2. The detail list shows the 23:30 case
            // before the 01:30 one.
            assertEquals(Arrays.asList(day(early) + " Stock check: Synced 0  Syncing 0  Unsynced 2  Error 0"), rows());
            assertEquals(Arrays.asList("Stock check | " + day(early),
                    "Case for p" + late + " started  " + Util.epoch_to_date(late, "hh:mm a") + " | Unsynced",
                    "Case for p" + early + " started  " + Util.epoch_to_date(early, "hh:mm a") + " | Unsynced"), openRow(0));
        } finally {
            TimeZone.setDefault(was);
        }
    }
}
