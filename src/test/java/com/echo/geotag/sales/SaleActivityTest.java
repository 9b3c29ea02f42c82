/*
 * Drives the sale screens, with each test signed in to enterprise 1 against a fresh BackendStub.
 * open follows a child screen by peeking at the next intent started for a result and building that
 * activity. back consumes the same intent and hands the child's result back, so each open must be
 * matched by a back before the next child screen starts. Helpers add lines, edit a line through
 * its dialog, set the customer and fill in extras through the real screens. The tests then check
 * the totals shown, the finish checks and the stored Sale.
 */
package com.echo.geotag.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.geotag.App;
import com.echo.geotag.ClientChoiceActivity;
import com.echo.geotag.EAPref;
import com.echo.geotag.Harness;
import com.echo.geotag.R;
import com.echo.geotag.objects.Product;
import com.echo.geotag.objects.Sale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class SaleActivityTest {
    BackendStub stub;
    App app;

    @Before
    public void start() throws Exception {
        stub = Harness.backend();
        app = Harness.signIn("ann@example.com", "annpass1", "1");
    }

    @After
    public void stop() {
        stub.stop();
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Peeks without removing, so back() can still take the same intent off the queue to
        // deliver the result.
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().visible().get();
        Harness.settle();
        return a;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity from, Activity to) {
        // The child must already have finished, or there is no result to hand back.
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        Harness.settle();
    }

    static void select(Spinner sp, String col, String value) {
        Adapter ad = sp.getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            if (((Cursor) ad.getItem(i)).getString(((Cursor) ad.getItem(i)).getColumnIndexOrThrow(col)).equals(value)) sp.setSelection(i);
        Harness.settle();
    }

    static void addLine(SaleActivity s, String productId, String qty) {
        s.beginSaleLineAdd(null);
        AddSaleLineActivity a = open(s, AddSaleLineActivity.class);
        // Products are chosen by their _id column, not by list position.
        select((Spinner) a.findViewById(R.id.spProducts), "_id", productId);
        ((EditText) a.findViewById(R.id.etQty)).setText(qty);
        a.done(null);
        back(s, a);
    }

    /** Taps the sale's line for this product and returns its edit dialog. */
    static AlertDialog lineDialog(SaleActivity s, String productId) {
        ListView lv = s.findViewById(R.id.lvSaleLines);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Row tags are strings ending in an underscore and the product id, and each match is
            // clicked. With no match, the dialog returned is whichever one was shown last before.
            if (((String) row.getTag()).endsWith("_" + productId)) lv.performItemClick(row, i, 0);
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void customer(SaleActivity s, String typed, boolean lookUp) {
        s.selectCustomer(null);
        ClientChoiceActivity c = open(s, ClientChoiceActivity.class);
        c.etSearch.setText(typed);
        // With lookUp, the typed number is sent to the stub as a service call. Otherwise doSet
        // takes the text as typed.
        if (lookUp) {
            c.doLookup(null);
            Harness.runServices();
        } else c.doSet(null);
        back(s, c);
    }

    static void extras(SaleActivity s, String planId, String name, String id) {
        // SaleExtrasActivity must already have been started, either by gotoSaleExtras or by a
        // dialog's Goto Details button. A null planId leaves the plan spinner untouched, and the
        // type spinner is always set to position 1.
        SaleExtrasActivity e = open(s, SaleExtrasActivity.class);
        if (planId != null) select((Spinner) e.findViewById(R.id.spProducts), "_id", planId);
        ((Spinner) e.findViewById(R.id.spTypes)).setSelection(1);
        ((EditText) e.findViewById(R.id.etName)).setText(name);
        ((EditText) e.findViewById(R.id.etLocation)).setText("Moi Avenue");
        ((EditText) e.findViewById(R.id.etId)).setText(id);
        ((EditText) e.findViewById(R.id.etNarrative)).setText("paid cash");
        e.done(null);
        back(s, e);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void saleWithTwoLinesASerialAndACustomerIsFinished() {
        SaleActivity s = Robolectric.buildActivity(SaleActivity.class).setup().visible().get();
        // No products yet: the sale offers a sync, which fetches products and plans.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // The sync is one service run and stores the stub's two products for enterprise 1.
        assertEquals(1, Harness.runServices());
        assertEquals(2, Product.Count(s, "1"));

        addLine(s, "12", "1");
        addLine(s, "11", "2");
        // 3,100 is one of product 12 at 2,900 plus two of product 11 at 100 each.
        assertEquals("Total: KES 3,100", text(s, R.id.tvTotal));

        // The handset's price may be edited.
        AlertDialog d = lineDialog(s, "12");
        ((EditText) d.findViewById(R.id.etNewPrice)).setText("2000");
        d.findViewById(R.id.btnSave).performClick();
        Harness.settle();

        // A serial by scan: a repeat is skipped, a long press removes one, done saves.
        lineDialog(s, "12").findViewById(R.id.btnAddSerial).performClick();
        AddSerialActivity sa = open(s, AddSerialActivity.class);
        // Each scan comes back as a result intent. The repeated SN-1 is not added, which leaves
        // two serials, and the long press at position 1 then removes SN-2.
        for (String serial : new String[] {"SN-1", "SN-1", "SN-2"}) {
            sa.startScan(null);
            Intent scan = shadowOf(sa).getNextStartedActivityForResult().intent;
            shadowOf(sa).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", serial).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        }
        ListView serials = sa.findViewById(R.id.lvSerials);
        assertEquals(2, serials.getAdapter().getCount());
        serials.getOnItemLongClickListener().onItemLongClick(serials, null, 1, 1);
        sa.done(null);
        back(s, sa);

        customer(s, "0711000001", true);
        assertEquals("Mary Shop (Nairobi)", text(s, R.id.tvClient));
        s.gotoSaleExtras(null);
        extras(s, "22", "Mary", "ID-7");
        // The title reads Order once the extras are set.
        assertEquals("Order", s.getTitle().toString());
        // 2000 + 16% tax, and 2 x 100 untaxed.
        assertEquals("Subtotal: KES 2,200", text(s, R.id.tvSub));
        assertEquals("Tax: KES 320", text(s, R.id.tvTax));
        assertEquals("Total: KES 2,520", text(s, R.id.tvTotal));
        String id = s.sale.id;

        shadowOf(s).clickMenuItem(R.id.done);
        assertTrue(s.isFinishing());
        Sale stored = Sale.GetById(s, id);
        assertEquals(2, stored.status);
        assertEquals(2, stored.totalLines(s));
        // The stored total is in hundredths, so 2,520 becomes 252000.
        assertEquals(252000, (int) stored.getSaleTotals(app));
        assertEquals("c-1", stored.client_id);
        assertEquals("22", stored.payplan_id);
        assertEquals("ID-7", stored.cust_id);
        assertEquals("paid cash", stored.narrative);
        assertEquals(2, stored.type);
        assertEquals("SN-1", stored.getSaleProducts(app, s).get(2));
    }

    /** Returns the title of the dialog that stops the finish, after "Finish Anyway" on the serial alert. */
    static String finishStoppedBy(SaleActivity s) {
        // Resetting means getLatestDialog below sees only dialogs raised by this finish attempt.
        ShadowAlertDialog.reset();
        shadowOf(s).clickMenuItem(R.id.done);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Serial Alert", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // A null result means every check passed and the screen finished.
        if (s.isFinishing()) return null;
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Goto Details also starts SaleExtrasActivity, which the following extras() call picks up.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Goto Details"
        Harness.settle();
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void finishChecksStopInOrderAndDiscardEmpties() {
        for (String key : new String[] {EAPref.KEY_SERIAL_ALERT, EAPref.KEY_PAYPLAN_REQUIRED, EAPref.KEY_SALE_NAME_REQUIRED, EAPref.KEY_SALE_ID_REQUIRED})
            EAPref.setBooleanPreference(app, key, true);
        SaleActivity s = Robolectric.buildActivity(SaleActivity.class).setup().visible().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(s).clickMenuItem(R.id.sync_products);
        Harness.runServices();

        shadowOf(s).clickMenuItem(R.id.done);
        assertEquals("Sale empty", ShadowToast.getTextOfLatestToast());

        // A line whose product has a fixed price shows no price editor, and can be deleted.
        addLine(s, "11", "1");
        AlertDialog d = lineDialog(s, "11");
        // Product 11 has a fixed price, so its dialog hides the price editor.
        assertEquals(View.GONE, d.findViewById(R.id.llEditPrice).getVisibility());
        d.findViewById(R.id.btnDelete).performClick();
        assertEquals(0, s.sale.totalLines(s));

        addLine(s, "11", "1");
        shadowOf(s).clickMenuItem(R.id.done);
        assertEquals("No customer", ShadowToast.getTextOfLatestToast());

        // Discard empties the sale but keeps it.
        customer(s, "0722 000 002", false);
        // The spaces typed in the number are removed in what is shown.
        assertEquals("0722000002 (g1)", text(s, R.id.tvClient));
        String id = s.sale.id;
        shadowOf(s).clickMenuItem(R.id.discard);
        assertEquals(0, s.sale.totalLines(s));
        assertFalse(s.sale.isClientSet());
        assertEquals("--", text(s, R.id.tvClient));
        assertEquals(id, s.sale.id);

        addLine(s, "11", "1");
        customer(s, "0722000002", false);
        // Each required field stops the finish; the last failing check names the dialog.
        assertEquals("Customer ID Required", finishStoppedBy(s));
        extras(s, null, "", "ID-1");
        assertEquals("Customer Name Required", finishStoppedBy(s));
        extras(s, null, "Joe", "ID-1");
        assertEquals("Pay Plan Required", finishStoppedBy(s));
        extras(s, "21", "Joe", "ID-1");
        assertNull(finishStoppedBy(s));
        assertEquals(2, Sale.GetById(s, id).status);
    }

    @Test
    public void extrasDoneWithNoPayPlanStoredAsksForOne() {
        SaleActivity s = Robolectric.buildActivity(SaleActivity.class).setup().visible().get();
        ShadowAlertDialog.getLatestDialog().dismiss();
        s.gotoSaleExtras(null);
        SaleExtrasActivity e = open(s, SaleExtrasActivity.class);
        ((EditText) e.findViewById(R.id.etName)).setText("Joe");
        e.done(null);
        // No pay plan was picked, so done is refused with a toast and no result is set.
        assertEquals("Select a plan", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        assertNull(shadowOf(e).getResultIntent());
    }

    @Test
    public void productSyncFromAddLineScreenFillsItsList() {
        SaleActivity s = Robolectric.buildActivity(SaleActivity.class).setup().visible().get();
        ShadowAlertDialog.getLatestDialog().dismiss();
        s.beginSaleLineAdd(null);
        AddSaleLineActivity a = open(s, AddSaleLineActivity.class);
        a.done(null);
        assertEquals("Select a product.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.sync_products);
        // A product sync started from the add-line screen is one service run, after which its
        // spinner lists both products.
        assertEquals(1, Harness.runServices());
        Harness.settle();
        Spinner sp = a.findViewById(R.id.spProducts);
        assertEquals(2, sp.getAdapter().getCount());
        assertEquals(2, Product.Count(a, "1"));

        ((EditText) a.findViewById(R.id.etQty)).setText("0");
        a.done(null);
        // A zero quantity is rejected as an error on the field, and the screen stays open.
        assertEquals("Quantity must be non-zero", ((EditText) a.findViewById(R.id.etQty)).getError().toString());
        ((EditText) a.findViewById(R.id.etQty)).setText("3");
        a.done(null);
        back(s, a);
        assertEquals(1, s.sale.totalLines(s));
        // No product was picked, so the spinner's first entry is used. 3 × 2,900 = 8,700, which
        // matches product 12's price.
        assertEquals("Total: KES 8,700", text(s, R.id.tvTotal));
    }
}
