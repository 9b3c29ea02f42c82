package com.echo.geotag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateActivityTest {
    BackendStub stub;

    @Before
    public void start() throws Exception {
        stub = Harness.backend();
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void oneEnterpriseSignsIn() {
        AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etLogin)).setText("ben@example.com");
        ((EditText) a.findViewById(R.id.etPassword)).setText("benpass1");
        a.doAuthenticate(null);
        Harness.runServices();
        EAPref.loadPreferences(App.getInstance());
        assertEquals("1", EAPref.auth_eid);
        assertEquals("ben@example.com", EAPref.auth_account);
        assertTrue(a.isFinishing());
    }
}
