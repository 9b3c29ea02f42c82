package com.echo.geotag;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void signedOutOpensSignIn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestApp.class, App.getInstance().getClass());
    }
}
