package com.echo.geotag;

import android.content.Intent;
import android.os.Looper;

import com.echo.geotag.helpers.APIServiceTask;

import backend.BackendStub;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** What the tests share: a signed-in agent, and the app's API calls run as Android would run them. */
public final class Harness {
    private Harness() {}

    public static App signIn(String account, String pw, String eid) {
        App app = App.getInstance();
        ArrayList<String> groups = new ArrayList<>();
        groups.add("g1");
        app.doLogin(account, pw, eid, "KES", groups, "g1", false, null, null, null);
        EAPref.loadPreferences(app);
        return app;
    }

    /** Starts the backend stand-in on a free port of this machine and points the app at it. */
    public static BackendStub backend() throws Exception {
        BackendStub stub = BackendStub.start(0);
        Constants.test_domain_base = "localhost:" + stub.port();
        Constants.use_test_domain = true;
        return stub;
    }

    /**
     * Lets loaders finish on their own threads (real time) and the main looper's delayed work run
     * (Robolectric's clock).
     */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
            android.os.SystemClock.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the condition holds, as loaders finish on their own threads. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Runs every APIServiceTask that the app has started, and those that their results start. */
    public static int runServices() {
        return runServices(Integer.MAX_VALUE);
    }

    /** Runs at most max of those calls, in the order they were started. */
    public static int runServices(int max) {
        int ran = 0;
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while (ran < max && (intent = Shadows.shadowOf(App.getInstance()).getNextStartedService()) != null) {
            if (!APIServiceTask.class.getName().equals(intent.getComponent().getClassName())) continue;
            try {
                APIServiceTask task = Robolectric.buildService(APIServiceTask.class, intent).create().get();
                Method handle = APIServiceTask.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(task, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ran++;
        }
        return ran;
    }
}
