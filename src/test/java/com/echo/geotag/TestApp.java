package com.echo.geotag;

import com.echo.geotag.helpers.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * The App that Robolectric runs the tests with: the app itself, but with a new local store for
 * each test, since DatabaseHelper keeps its one instance in a static field.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
