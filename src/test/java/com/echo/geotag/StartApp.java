/*
 * Signs in through AuthenticateActivity, pulls the first listed survey through
 * PullSurveysActivity, then opens whatever activity the manifest marks as its launcher and
 * captures that screen. The steps share state only through the App instance, the preferences that
 * EAPref reloads and the local database. Their order matters: the pull needs the sign-in, and the
 * launcher screen is read only after the pull's services have run.
 */
package com.echo.geotag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.echo.geotag.surveys.PullSurveysActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import backend.BackendStub;

/**
 * The README's start command (not part of the test run): the backend stand-in starts, the app
 * signs in and pulls a survey through its own screens, then Robolectric launches the manifest's
 * launcher activity, prints the texts that its screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendStub stub = Harness.backend();
        AuthenticateActivity auth = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.etLogin)).setText(System.getProperty("login", "ben@example.com"));
        ((EditText) auth.findViewById(R.id.etPassword)).setText(System.getProperty("password", "benpass1"));
        // Called with a null View in place of a button tap. The sign-in's service work happens
        // only when runServices executes it.
        auth.doAuthenticate(null);
        Harness.runServices();
        // An agent of several enterprises gets the chooser: OK takes the first, as it is preselected.
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only a dialog that is showing and has a list is treated as the chooser. With no such
        // dialog, this step is skipped.
        if (chooser != null && chooser.isShowing() && chooser.getListView() != null) {
            chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reloads EAPref's values from the stored preferences, so the pull screen sees the account
        // and enterprise chosen above.
        EAPref.loadPreferences(App.getInstance());
        PullSurveysActivity pull = Robolectric.buildActivity(PullSurveysActivity.class).setup().get();
        Harness.runServices();
        // Selects row 0, so doPull pulls the first survey the list shows.
        shadowOf((ListView) pull.findViewById(R.id.lvSurveys)).performItemClick(0);
        pull.doPull(null);
        Harness.runServices();

        App app = App.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by name from the launch intent, so the screen shown follows the
        // manifest. asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        ListView surveys = a.findViewById(R.id.lvSurveys);
        // A launcher screen without this list is not waited on. Otherwise the wait lasts until the
        // list has rows.
        Harness.waitFor(() -> surveys == null || surveys.getCount() > 0);
        View root = a.getWindow().getDecorView();
        // Lays the window out at exactly 480 by 800 pixels, the size of the bitmap below, so the
        // drawing fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream needs the target directory to exist already. Try-with-resources closes
        // the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        stub.stop();
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped with all its children, so
     * texts inside a hidden group never print. Buttons and fields are TextViews too, so their
     * texts print as well, but empty texts are left out.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
