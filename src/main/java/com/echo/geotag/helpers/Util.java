/*
 * Stateless static helpers used across the app: phone and date normalizing, server URL building,
 * bar-delimited list encoding, simple dialogs, image file and path handling, date and time picker
 * conversion, and scoring of survey answers against pass entries. Nothing is shared between calls
 * except what is read from Constants and EAPref. barify and alist_unbarify are inverse encodings.
 * logicPasses relies on standardize_pass_value to turn letter or number entries into 1-based
 * choice numbers.
 */
package com.echo.geotag.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.echo.geotag.Constants;
import com.echo.geotag.EAPref;
import com.echo.geotag.interfaces.BasicCallbackInterface;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class Util {
    public static String standardPhone(String ph) {
        // Keeps only the digits, then accepts 9 to 13 of them. "(12) 345-6789" becomes
        // "123456789", while 8 or 14 digits give null.
        String ret = ph.replaceAll("[\\D]","");
        if(ret.length() > 8 && ret.length() < 14) {
            return ret;
        } else {
            return null;
        }
    }

    public static String epoch_to_date(int epoch, String df) {
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        String ret_s = "Never";
        if(epoch > 0) {
            // Epoch is in seconds, and the long cast comes before the multiplication by 1000
            // because int milliseconds overflow past about 2.1 million seconds. Zero or negative
            // epochs give "Never".
            Date dt = new Date((long) epoch * 1000);
            ret_s = sdf.format(dt);
        }
        return ret_s;
    }

    public static String epoch_to_date(int epoch) {
        return Util.epoch_to_date(epoch, "HH:mm a yyyy-MM-dd");
    }

    public static long nowTimestamp() {
        // Returns seconds, matching the epoch values epoch_to_date takes.
        return System.currentTimeMillis() / 1000;
    }
    public static int timeZoneOffset() {
        TimeZone tz = new GregorianCalendar().getTimeZone();
        // Raw offset in milliseconds without daylight saving, so UTC+1 gives 3600000.
        return tz.getRawOffset();
    }

    /**
     * Shifts by the raw zone offset, floors to a day and shifts back, giving the local midnight
     * and ignoring daylight saving. At UTC+1, stamp 90000 gives 86400 - 3600 = 82800.
     */
    public static int alignToTimezoneDayStart(int stamp) {
        int offset = Util.timeZoneOffset() / 1000;
        // Dividing as double lets floor round down for stamps before the epoch too: -100 floors to
        // day -1, giving -86400, where int division would give 0.
        int epoch_of_day_start_in_timezone = (int) Math.floor((double)(stamp + offset) / 86400) * 86400;
        epoch_of_day_start_in_timezone -= offset;
        return epoch_of_day_start_in_timezone;
    }

    public static String full_url(String rel_url, boolean use_https) {
        if(rel_url == null) return null;
        String protocol = use_https ? "https://" : "http://";
        // Constants.use_test_domain picks which base host relative paths get.
        String domain = Constants.use_test_domain ? Constants.test_domain_base : Constants.domain_base;

        // Only paths starting with "/" are prefixed, so "/api/x" becomes protocol + domain +
        // "/api/x" and a full URL is returned unchanged.
        if(rel_url.startsWith("/")) {
            return protocol + domain + rel_url;
        } else{
            return rel_url;
        }
    }

    public static String full_url(String rel_url) {
        return Util.full_url(rel_url, true);
    }

    public static String barify(Iterable<String> arr) {
        if(arr == null) return "";
        // Bars both wrap and separate the items, so [a, b] becomes "|a|b|" and an empty list
        // becomes "||".
        return "|" + TextUtils.join("|", arr) + "|";
    }

    public static List<String> alist_unbarify(String barr) {
        // Strings of two characters or fewer, such as "||", decode to an empty list, matching
        // barify of an empty list.
        if(barr == null || barr.length() <= 2) return new ArrayList<String>();
        String without_bars = barr.substring(1, barr.length() - 1);
        // Splitting "a|b" gives [a, b]; the LinkedList copy makes the result growable, unlike the
        // fixed-size Arrays.asList view.
        return (new LinkedList<String>(Arrays.asList(without_bars.split("\\|"))));
    }

    public static boolean apiAbove(int version) {
        // The comparison is strictly greater, so a device on exactly that version returns false.
        return (Build.VERSION.SDK_INT > version);
    }

    public static boolean aboveICS() {
        return Util.apiAbove(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static void showDialog(Context cx, String title, String message) {
        Util.showDialogWithCallback(cx, title, message, "OK", null);
    }

    public static void showDialogWithCallback(final Context cx, String title,
                                              String message, String positive_text, final BasicCallbackInterface cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(cx);
        b.setMessage(message)
                .setTitle(title)
                .setPositiveButton(positive_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null callback just dismisses the dialog.
                        if(cb != null) {
                            cb.onPositiveClick(id);
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = b.create();
        ad.show();
    }

    public static void showHintDialog(final Context cx, final String key, int message_id) {
        AlertDialog.Builder b = new AlertDialog.Builder(cx);
        b.setMessage(cx.getText(message_id))
                .setTitle("Hint")
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Records key as true in preferences once the hint is dismissed.
                        EAPref.setBooleanPreference(cx, key, true);
                    }
                });
        AlertDialog ad = b.create();
        ad.show();
    }

    public static String getImagePath(ContentResolver cr, Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Looks up the DATA column for the URI; null comes back when the query gives no cursor or
        // no row.
        Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            String path = null;
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            return path;
        } else {
            return null;
        }
    }

    public static File createImageFile(String dir_prefix, File images) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = dir_prefix + "_" + timeStamp;
        // createTempFile adds unique characters between the prefix and ".jpg", so names from the
        // same second don't collide. Because the prefix includes the timestamp, it always meets
        // the three-character minimum.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                images      /* directory */
        );

        return image;
    }

    public static String printAmount(int cents, String currency_abbr) {
        DecimalFormat df = new
           DecimalFormat("###,###,###.##");
        // Cents are rounded to whole units before formatting, so 12345 becomes 123 and prints as
        // currency_abbr + " 123". Likewise, 123456 becomes 1235 and prints with grouping as
        // "1,235".
        long dolls = Math.round(cents / (double) 100);

        String ret = currency_abbr + " " + df.format(dolls);
        return ret;
    }

    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so the current hour, minute and second stay in the
        // returned Date; month is 0-based as DatePicker gives it.
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    public static Date getTimeFromPicker(TimePicker timePicker){
        int hour = timePicker.getCurrentHour();
        int min = timePicker.getCurrentMinute();
        // Today at that hour and minute in the local zone, so 13:30 formats back as "13:30".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        return calendar.getTime();
    }

    public static void setDatePickerFromString(DatePicker dp, String d) {
        // An empty string leaves the picker untouched, as does text that does not parse as
        // yyyy-MM-dd.
        if(d.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(format.parse(d));
                dp.updateDate(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                // do nothing
            }
        }
    }

    public static void setTimePickerFromString(TimePicker tp, String t) {
        if(t.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            try {
                Calendar cal = Calendar.getInstance();
                // Parsing "HH:mm" yields a time on the calendar's base day in the local zone; only
                // the hour and minute are read back.
                cal.setTime(format.parse(t));
                tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                tp.setCurrentMinute(cal.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Log.e("MYLOG", "Error setting timepicker: " + e.toString());
            }
        }
    }

    public static void setSpinnerSelection(Spinner s, SimpleCursorAdapter sca, String trait_col, String value) {
        int th_pos = 0;
        Cursor cc = sca.getCursor();
        // Walks the adapter's cursor for the first row whose trait_col equals value; with no
        // match, position 0 is selected.
        for(int scti=0; scti < sca.getCount(); scti++) {
            cc.moveToPosition(scti);
            String trait = cc.getString(cc.getColumnIndexOrThrow(trait_col));
            if(trait.contentEquals(value)) {
                th_pos = scti;
                break;
            }
        }
        s.setSelection(th_pos);
    }

    public static File getImageDir(File app_dir) {
        // A null app_dir falls back to the shared public Pictures directory.
        return (app_dir == null ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : app_dir);
    }

    public static void mediaScan(Activity a, Uri u) {
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        i.setData(u);
        a.sendBroadcast(i);
    }

    public static int standardize_pass_value(String char_val) {
        // char_val must be non-empty. Only its first character is checked against
        // Constants.letters, while a string whose first character is not found is parsed whole as
        // an integer.
        int pos = Constants.letters.indexOf(char_val.charAt(0));
        // Letters map to 1-based positions, anything else is read as a number
        if(pos > -1) {
            return 1 + pos;
        }
        return Integer.parseInt(char_val);
    }

    /**
     * Returns true as soon as any pass entry matches resp, and false for an empty list or an
     * unrecognised type.
     */
    public static boolean logicPasses(String resp, List<String> pass_entries, String type){
        boolean passes = false;
        for(int pai=0; pai < pass_entries.size(); pai++) {
            String ts = pass_entries.get(pai);
            if(type.equals("OE")) {
                // OE passes when the entry appears anywhere in resp, ignoring case.
                if(resp.toUpperCase().indexOf(ts.toUpperCase()) > -1) {
                    passes = true; break;
                }
            } else if(type.equals("MC")) { // multiple choice
                // MC compares the entry's choice number with resp parsed as a single integer.
                if(Util.standardize_pass_value(ts) == Integer.parseInt(resp)) {
                    passes = true; break;
                } // first response that passes -- good to go
            } else if(type.equals("MS")) { // multiple select
                // MS passes when any comma-separated selection equals the entry's choice number.
                String[] user_sel = resp.split(",");
                int poss_resp = Util.standardize_pass_value(ts);
                for(int rsi=0; rsi < user_sel.length; rsi++) {
                    if(poss_resp == Integer.parseInt(user_sel[rsi])) {
                        return true;
                    } // first response that passes -- good to go
                }
            } else if(type.equals("RANK")) { // ranked (dragging)
                // RANK reads resp as one value per position and finds the first positive one. With
                // "0,3,1" that is index 1, so the entry passes only if its choice number is 2.
                String[] respo = resp.split(",");
                int poss_resp = Util.standardize_pass_value(ts);
                for (int rti = 0; rti < respo.length; rti++) {
                    if (Integer.parseInt(respo[rti]) > 0) {
                        // the first ranked position decides this entry; a later entry may still pass
                        if (poss_resp == rti + 1) {
                            return true;
                        }
                        break;
                    }
                }
            } else if(type.equals("NUMBER")) { // a number
                float user_num = Float.parseFloat(resp);
                String spaceless_ts = ts.replace(" ", "");
                // The forms are checked in the order >, <, range, exact. ">5" passes for 6, "<5"
                // for 4, "10-20" for 10 through 20 inclusive, and a plain "7" only for 7.
                if(spaceless_ts.indexOf(">") > -1) {
                    if(user_num > Float.parseFloat(spaceless_ts.replace(">", ""))) {
                        passes = true; break;
                    }
                } else if(spaceless_ts.indexOf("<") > -1) {
                    if(user_num < Float.parseFloat(spaceless_ts.replace("<", ""))) {
                        passes = true; break;
                    }
                } else if(spaceless_ts.indexOf("-") > -1) { // a range
                    String[] num_portions = spaceless_ts.split("-");
                    if(num_portions.length > 1) {
                        float low = Float.parseFloat(num_portions[0]);
                        float high = Float.parseFloat(num_portions[1]);
                        if(user_num >= low && user_num <= high) {
                            passes = true; break;
                        }
                    }
                } else {
                    if(Float.parseFloat(spaceless_ts) == user_num) {
                        passes = true; break;
                    }
                }
            }
        }
        return passes;
    }

    public static String stripNonprintable(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter plus a combining mark, so the ASCII
        // filter turns "é" into "e" instead of dropping it.
        str = str.replaceAll("[^\\x00-\\x7F]", "");
        return str;
    }
}
