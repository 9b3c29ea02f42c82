/*
 * Tests how the queue screen syncs cases, sales, answer media and log lines against a BackendStub,
 * signed in to enterprise 1. Each test gets a fresh stub and QueueActivity. finishedCase and
 * leftCase put rows in the local store, and act drives a row's action mode. Results are read back
 * from the local store and from what the stub recorded in items, uploads and logLines. In these
 * tests the stub's new keys follow one counter across kinds: the first synced case becomes cs-1,
 * the next cs-2, and then a sale becomes sale-3.
 */
package com.echo.geotag.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.Harness;
import com.echo.geotag.MainActivity;
import com.echo.geotag.R;
import com.echo.geotag.helpers.APIServiceTask;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.objects.Survey;
import com.echo.geotag.surveys.SurveyEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class QueueActivityTest {
    BackendStub stub;
    App app;
    QueueActivity a;

    @Before
    public void start() throws Exception {
        stub = Harness.backend();
        app = Harness.signIn("ann@example.com", "annpass1", "1");
        a = Robolectric.buildActivity(QueueActivity.class).setup().get();
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** A finished case of survey skey with one answer, made as the survey screen makes it. */
    ClientSurvey finishedCase(String skey, String qkey, String qtype, String answer) {
        // Saves the survey first, so the case refers to a survey present in the local store.
        new Survey(skey, "1", "Shop visit", 2, 1, new ArrayList<>(), 0, 0, "", "", false).SaveToDB(a);
        ClientSurvey cs = new ClientSurvey(EAPref.auth_account, EAPref.auth_eid, skey, 0, 0);
        ClientSurveyResponse r = ClientSurveyResponse.GetAnswer(a, cs.key, qkey, cs.eid, qtype, true);
        r.response = answer;
        r.change_ts = 1;
        r.SaveToDB(a);
        // markComplete runs before SaveToDB, so the stored row is already the completed case that
        // the run picks up.
        cs.markComplete(app);
        cs.SaveToDB(a);
        return cs;
    }

    /** A case left at status, as a run that never got its answer leaves it. */
    ClientSurvey leftCase(String key, int status) {
        // Both timestamps are 7 and the survey is srv-1. The key is chosen by the caller, for
        // example CREATED_7.
        ClientSurvey cs = new ClientSurvey(key, "1", EAPref.auth_account, null, null, null, "srv-1", status, 7, 7, 100, null, 0, 0);
        cs.SaveToDB(a);
        return cs;
    }

    /** Taps the surveys tab's row of key and picks action in the action mode it opens. */
    void act(String key, int action) throws InterruptedException {
        QueueFragment f = (QueueFragment) a.getSupportFragmentManager().findFragmentByTag("surveys");
        // A one-element array lets the lambda hand the found row out. The wait ends only when a
        // matching row's click returns true, meaning a listener handled it.
        View[] row = {null};
        assertTrue("the list never showed " + key, Harness.waitFor(() -> {
            for (int i = 0; i < f.adapter.getCount(); i++)
                if (key.equals((row[0] = f.adapter.getView(i, null, f.lv)).getTag())) return f.lv.performItemClick(row[0], i, i);
            return false;
        }));
        // Runs the action as if its item were tapped in the action mode that the click opened.
        f.mActionMode.getMenu().performIdentifierAction(action, 0);
    }

    void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper, so work posted by the button's handler runs before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runSyncsCaseAndSale() throws Exception {
        ClientSurvey cs = finishedCase("srv-1", "sq-3", "NUMBER", "12");
        shadowOf(a).clickMenuItem(R.id.run);
        // Back is pressed while the run is in progress, and the screen must stay open.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        Harness.runServices();
        assertFalse(app.queue_running);
        // The synced case is stored under the stub's key cs-1 with status 5, and its old local key
        // no longer exists.
        assertEquals(5, ClientSurvey.GetByKey(a, "cs-1").status);
        assertNull(ClientSurvey.GetByKey(a, cs.key));
        assertEquals("12", ClientSurveyResponse.GetAnswer(a, "cs-1", "sq-3", "1", "NUMBER", false).response);
        assertTrue(stub.items.get("cs-1").get("csrs").contains("\"response\":\"12\""));

        // A case left at status 3 is pushed again with the force sync action and becomes cs-2.
        leftCase("CREATED_7", 3);
        act("CREATED_7", R.id.i_force_sync);
        Harness.runServices();
        assertEquals(5, ClientSurvey.GetByKey(a, "cs-2").status);
        // Archive moves the synced case from status 5 to 6.
        shadowOf(a).clickMenuItem(R.id.archive);
        assertEquals(6, ClientSurvey.GetByKey(a, "cs-1").status);

        Sale sale = new Sale(EAPref.auth_account, "KES", Sale.T_SALE);
        sale.AddLine(a, "p-1", 2);
        sale.status = 2;
        sale.SaveToDB(a);
        // Tab 1 holds sales, so the run and the checks below concern the sale.
        a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
        shadowOf(a).clickMenuItem(R.id.run);
        Harness.runServices();
        Sale synced = Sale.GetById(a, "sale-3");
        assertEquals(5, synced.status);
        assertEquals(1, synced.totalLines(a));
        assertEquals("p-1", stub.items.get("sale-3").get("product_ids"));
        // The stub records product ids and quantities as strings, so the one line gives p-1 and 2.
        assertEquals("2", stub.items.get("sale-3").get("qtys"));
    }

    @Test
    public void listActions() throws Exception {
        ClientSurvey cs = finishedCase("srv-1", "sq-3", "NUMBER", "12");
        leftCase("CREATED_7", 7);
        act("CREATED_7", R.id.i_info);
        // A case at status 7 shows as waiting for media. After delete is confirmed it is still in
        // the store, unlike the completed case removed at the end.
        assertEquals("Waiting for media", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        act("CREATED_7", R.id.i_delete);
        ok();
        assertNotNull(ClientSurvey.GetByKey(a, "CREATED_7"));
        act(cs.key, R.id.i_edit);
        // Edit starts SurveyEntryActivity with the case key in the cskey extra.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveyEntryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(cs.key, edit.getStringExtra("cskey"));
        act(cs.key, R.id.i_delete);
        ok();
        assertNull(ClientSurvey.GetByKey(a, cs.key));
    }

    @Test
    public void photoIsUploadedAfterTheCase() throws Exception {
        File photo = File.createTempFile("front", ".jpg");
        // Arbitrary bytes; the assertion compares the upload with them byte for byte.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0x80};
        Files.write(photo.toPath(), bytes);
        ClientSurvey cs = finishedCase("srv-1", "sq-10", "PHOTO", photo.getPath());
        shadowOf(a).clickMenuItem(R.id.run);
        Harness.runServices();
        // Uploads are keyed by the stub's case key and the question key. The answer row's id is
        // the question key, an underscore and the original case key, and sync_status 0 marks it
        // sent.
        assertArrayEquals(bytes, stub.uploads.get("cs-1/sq-10"));
        assertEquals(0, ClientSurveyResponse.Get(a, "sq-10_" + cs.key).sync_status);
        assertEquals(5, ClientSurvey.GetByKey(a, "cs-1").status);
    }

    @Test
    public void missingPhotoIsRetriedFromTheMediaQueue() throws Exception {
        // A path in the app's files directory where no file exists yet, so the first run finds the
        // answer's media missing.
        File photo = new File(app.getFilesDir(), "later.jpg");
        String id = "sq-11_" + finishedCase("srv-1", "sq-11", "DRAW", photo.getPath()).key;
        shadowOf(a).clickMenuItem(R.id.run);
        Harness.runServices();
        assertEquals("Error: Missing photo(s)", ClientSurvey.GetByKey(a, "cs-1").sync_error);
        // sync_status 2 marks a failed upload. The long click below sets it to 1, queuing the
        // upload again, and a successful run then sets 0.
        assertEquals(2, ClientSurveyResponse.Get(a, id).sync_status);

        Files.write(photo.toPath(), new byte[]{7, 8});
        MediaQueueActivity m = Robolectric.buildActivity(MediaQueueActivity.class).setup().get();
        assertTrue(Harness.waitFor(() -> m.adapter.getCount() == 1));
        m.lvMedia.getOnItemLongClickListener().onItemLongClick(m.lvMedia, m.adapter.getView(0, null, m.lvMedia), 0, 0);
        assertEquals(1, ClientSurveyResponse.Get(a, id).sync_status);
        shadowOf(m).clickMenuItem(R.id.run);
        Harness.runServices();
        assertArrayEquals(new byte[]{7, 8}, stub.uploads.get("cs-1/sq-11"));
        assertEquals(0, ClientSurveyResponse.Get(a, id).sync_status);
    }

    @Test
    public void failedUploadIsMarkedAndAFailedAddressEndsTheRun() throws Exception {
        File photo = File.createTempFile("front", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2});
        String id = "sq-10_" + finishedCase("srv-1", "sq-10", "PHOTO", photo.getPath()).key;
        shadowOf(a).clickMenuItem(R.id.run);
        // Runs exactly two services, then stops the stub, so the next call, the upload itself,
        // cannot connect.
        Harness.runServices(2); // the case, then the upload address
        stub.stop();
        Harness.runServices(); // the upload finds no server
        assertEquals(2, ClientSurveyResponse.Get(a, id).sync_status);
        assertFalse(app.queue_running);

        ContentValues retry = new ContentValues();
        retry.put("BlobNeedsSave", 1);
        // Sets BlobNeedsSave to 1 on the answer. With the stub still stopped, the next run fails
        // at the upload address and ends, leaving sync_status at 1.
        ClientSurveyResponse.updateClientSurveyResponse(a, retry, "cs-1", id);
        shadowOf(a).clickMenuItem(R.id.run);
        Harness.runServices(); // no upload address
        assertFalse(app.queue_running);
        assertEquals(1, ClientSurveyResponse.Get(a, id).sync_status);
    }

    @Test
    public void archiveMovesSyncedSalesOfAnAgentWithAQuoteInTheAddress() {
        // The account name contains an apostrophe. Archive must still move this account's synced
        // sale from status 5 to 6.
        Harness.signIn("o'neil@example.com", "pw1234", "1");
        Sale sale = new Sale(EAPref.auth_account, "KES", Sale.T_SALE);
        sale.status = 5;
        sale.SaveToDB(a);
        a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
        shadowOf(a).clickMenuItem(R.id.archive);
        assertEquals(6, Sale.GetById(a, sale.id).status);
    }

    @Test
    public void errorAnswerMarksTheItem() {
        ClientSurvey cs = finishedCase("srv-3", "sq-31", "NUMBER", "4");
        shadowOf(a).clickMenuItem(R.id.run);
        Harness.runServices();
        ClientSurvey marked = ClientSurvey.GetByKey(a, cs.key);
        // The stub does not know srv-3 for enterprise 1. So the case keeps its local key, takes
        // status 4 with the stub's message, and nothing reaches the stub's items.
        assertEquals(4, marked.status);
        assertEquals("No survey srv-3 in 1", marked.sync_error);
        assertFalse(app.queue_running);
        assertTrue(stub.items.isEmpty());
    }

    @Test
    public void logLinesReachTheStandInInBatches() {
        for (int i = 0; i < 250; i++) RemoteLogger.log("mark " + i);
        MediaQueueActivity m = Robolectric.buildActivity(MediaQueueActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.run);
        // 250 log lines take exactly two service runs. Filtering on ": mark " leaves out any other
        // lines the stub logged.
        assertEquals(2, Harness.runServices());
        assertEquals(250, stub.logLines.stream().filter(l -> l.contains(": mark ")).count());
    }

    /** The 401 call runs on the IntentService's own thread; exit is refused so the test JVM lives. */
    @Test
    public void unauthorizedSignsOut() {
        // Changing the stub's stored password makes the saved credentials fail, which produces the
        // 401.
        stub.passwords.put("ann@example.com", "changed1");
        finishedCase("srv-1", "sq-3", "NUMBER", "12");
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only System.exit is stopped: checkExit records the
        // status and throws instead of ending the JVM. The finally block puts the previous manager
        // back.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(a).clickMenuItem(R.id.run);
            Intent call = shadowOf(app).getNextStartedService();
            APIServiceTask task = Robolectric.buildService(APIServiceTask.class, call).create().startCommand(0, 1).get();
            // The service's private mServiceLooper is idled directly, because its work runs on
            // that looper rather than on the main one.
            shadowOf((Looper) ReflectionHelpers.getField(task, "mServiceLooper")).idle();
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, exit[0]);
        EAPref.loadPreferences(app);
        assertNull(EAPref.auth_account);
        assertNull(EAPref.auth_pw);
        assertTrue(ShadowToast.showedToast("You are now logged out"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking the flags checks that CLEAR_TASK is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
