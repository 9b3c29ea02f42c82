/*
 * Tracks the device's most accurate known location through LocationManager and publishes it to the
 * app. The constructor seeds best_current_loc from the last GPS fix, or from the last network fix
 * when GPS has none. After that, fixes arrive in one of two ways: once, through getNewLocation's
 * PendingIntent broadcast handled by singleUpdateReceiver, or repeatedly, through the listener
 * that turnOnLocation registers. Both paths end in changeLocation, which keeps the more accurate
 * fix and sends a local "location-update" broadcast once the kept accuracy is under 1000 m. The
 * lat, lon and LatLng getters only read that stored fix.
 */
package com.echo.geotag.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.echo.geotag.App;
import com.google.android.gms.maps.model.LatLng;

public class LocHelper {

    public LocationListener locationListener;

    private LocationManager locationManager;
    private PendingIntent singleUpdatePI;
    /**
     * The PendingIntent and the IntentFilter in getNewLocation share this action, so the
     * single-update broadcast reaches singleUpdateReceiver.
     */
    protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.echo.geotag.SINGLE_LOCATION_UPDATE_ACTION";
    private Location best_current_loc;
    /**
     * Accuracy in metres of best_current_loc, as set by changeLocation. 0 means no fix has been
     * accepted since the last reset, and getNewLocation sets it back to 0 so the next fix is taken
     * whatever its accuracy.
     */
    private double loc_accuracy;
    private App app;
    /**
     * The kept fix's accuracy in metres must be below this before changeLocation broadcasts it.
     */
    private static final int QUERY_ACCURACY_MIN = 1000;
    /**
     * These hold the results of the last locationEnabled call; a check that throws leaves its
     * previous value in place.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    public LocHelper(App a) {
        app = a;
        initialize();
    }

    public void initialize()
            throws SecurityException
    {
        // A null manager ends initialization early and leaves best_current_loc null, so the
        // getters return 0 or null.
        locationManager = ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        if(locationManager == null) {
            return;
        }
        // Try to get the best GPS reading we have, if any
        try {
            // A missing permission raises a SecurityException here, which is swallowed and leaves
            // no seed fix. loc_accuracy is not set from this fix, so getLocationAccuracy shows
            // "N/A" until changeLocation runs.
            best_current_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(best_current_loc == null) {
                best_current_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch(Exception e) {
            // do nothing
        }
    }

    public String getLocationAccuracy() {
        if(this.loc_accuracy > 0) {
            // The accuracy is truncated, so 12.7 prints as "12 meters".
            return String.valueOf((int)this.loc_accuracy) + " meters";
        } else {
            return "N/A";
        }

    }

    public boolean locationEnabled() {
        try {
            gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // True when at least one of the two providers is enabled.
        return (gps_enabled || network_enabled);

    }

    public void showNoLocationDialog(final Context cx) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(cx);
        builder1.setMessage("Please enable location services in order to find nearby campaigns.")
                .setTitle("Location Unavailable")
                .setPositiveButton("Goto Location Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Opens the system location settings screen from the dialog's context.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        cx.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();

        alert11.show();
    }

    public double getCurrentLat() {
        if(best_current_loc != null) {
            return best_current_loc.getLatitude();
        } else {
            // 0 is also a real latitude, so only getLocation, which returns null here, tells "no
            // fix" apart.
            return 0;
        }
    }

    public double getCurrentLon() {
        if(best_current_loc != null) {
            return best_current_loc.getLongitude();
        } else {
            return 0;
        }
    }

    public LatLng getLocation() {
        if(best_current_loc != null) {
            return new LatLng(this.getCurrentLat(),this.getCurrentLon());
        }
        return null;
    }

    private String get_provider() {
        Criteria criteria = new Criteria();
        // Asks for the best enabled provider offering fine accuracy; when none is enabled, the
        // network provider name is used anyway.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        if(provider == null) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        return provider;
    }

    public void getNewLocation(Context cx) {
        Log.d("MYLOG", "getNewLocation()");
        // FLAG_UPDATE_CURRENT with request code 0 and the same action yields the same
        // PendingIntent on repeat calls, which lets the receiver remove the request by it.
        singleUpdatePI = PendingIntent.getBroadcast(cx, 0, new Intent(SINGLE_LOCATION_UPDATE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        IntentFilter f = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
        // Resetting accuracy makes changeLocation accept the next fix even if it is less accurate
        // than the stored one.
        loc_accuracy = 0;
        // Without fine or coarse permission nothing is registered or requested, and the stored fix
        // stays as it was.
        if(this.has_location_permissions(cx)) {
            // Registered only when a fix is requested, since the fix unregisters it, and before the
            // request so the fix cannot arrive with nobody listening.
            cx.registerReceiver(singleUpdateReceiver, f);
            locationManager.requestSingleUpdate(this.get_provider(), singleUpdatePI);
        }

    }

    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregistering first makes this a one-shot receiver; the catch covers the case
                // where it is no longer registered.
                context.unregisterReceiver(this);
            } catch(Exception e) {
                // do nothing
            }

            Bundle extras = intent.getExtras();
            // The fix travels in the KEY_LOCATION_CHANGED extra that LocationManager adds to the
            // PendingIntent.
            Location the_loc = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
            if(the_loc != null) {
                changeLocation(the_loc);
            }
            // Cancels the single request by the same PendingIntent, reached through the helper
            // held by app.
            app.locHelper.locationManager.removeUpdates(singleUpdatePI);
        }
    };

    public void changeLocation(Location loc) {
        // Keeps loc when it is more accurate or when nothing is kept yet. With 50 m kept, an 80 m
        // fix is dropped and a 30 m fix replaces it.
        double acc = loc.getAccuracy();
        if (acc < loc_accuracy || loc_accuracy == 0)
        {
            best_current_loc = loc;
            loc_accuracy = acc;
        }
        // The log shows the new fix's coordinates but the kept accuracy, so the two can differ
        // when the fix was dropped.
        Log.d("MYLOG", "Got location update: " + Double.toString(loc.getLatitude()) + ", " + Double.toString(loc.getLongitude()) + " (Acc: " + String.valueOf(loc_accuracy) + "m)");

        // Tests the kept accuracy, not the new fix's. A dropped fix still re-sends the broadcast
        // when the kept one is under 1000 m, while a first fix of 1500 m is kept but sends
        // nothing.
        if(loc_accuracy < QUERY_ACCURACY_MIN) {
            Intent intent = new Intent("location-update");
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        }
    }

    public boolean has_location_permissions(Context cx) {
        boolean fine_location = false;
        boolean coarse_location = false;
        if (ActivityCompat.checkSelfPermission(cx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fine_location = true;
        }
        if (ActivityCompat.checkSelfPermission(cx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            coarse_location = true;
        }
        // Consider the permission granted if EITHER is granted
        return (fine_location || coarse_location);
    }

    public void turnOnLocation(Context cx) {
        String bestProvider = get_provider();
        // The listener is created even without permission, but it is only attached when
        // has_location_permissions passes.
        locationListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {changeLocation(location);}
            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        if(this.has_location_permissions(cx)) {
            // Requests updates with a minimum interval of 60000 ms and a minimum distance of 200
            // m; each update goes through changeLocation.
            locationManager.requestLocationUpdates(bestProvider, 60000, 200, locationListener);
        }
    }

}
