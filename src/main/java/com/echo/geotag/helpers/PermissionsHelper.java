/*
 * Checks for and requests single runtime permissions from an Activity. Each init method returns
 * true when the permission is already granted. Otherwise it starts the system request and returns
 * false, and the answer arrives later through the Activity's onRequestPermissionsResult with
 * REQUEST_CAMERA or REQUEST_WRITE_EXTERNAL_STORAGE as the request code.
 */
package com.echo.geotag.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsHelper {

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    public static boolean initWritePermission(Activity a) {
        return PermissionsHelper.initPermission(a,  Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionsHelper.REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public static boolean initCameraPermission(Activity a) {
        return PermissionsHelper.initPermission(a,  Manifest.permission.CAMERA, PermissionsHelper.REQUEST_CAMERA);
    }

    private static boolean initPermission(Activity a, String perm_name, int request_code) {
        if (hasPermission(perm_name, a)) {
            return true;
        }
        // The request is asynchronous, so false here means pending, not denied.
        ActivityCompat.requestPermissions( a, new String[] { perm_name }, request_code);
        return false;
    }

    public static boolean hasPermission(String perm_name, Context cx) {
        return (ContextCompat.checkSelfPermission(cx, perm_name)
                == PackageManager.PERMISSION_GRANTED);
    }
}
