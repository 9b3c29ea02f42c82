/*
 * Mirrors settings from the app's default SharedPreferences into public static fields that the
 * rest of the app reads directly. loadPreferences must run first; ClientDetailActivity, for
 * example, calls it in onCreate. The set*Preference methods write only to storage and leave the
 * static fields unchanged, so a value written through them is seen in a field only after
 * loadPreferences runs again. The KEY_* names are the storage keys that both sides share.
 */
package com.echo.geotag;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.Sale;

import java.util.ArrayList;
import java.util.List;

public class EAPref {
    public static final String KEY_ACCOUNT      = "ACCOUNT";
    public static final String KEY_PW           = "PW";
    public static final String KEY_EID          = "AUTH_EID";
    public static final String KEY_CURRENCY     = "CURRENCY";
    public static final String KEY_GROUPS       = "GROUPS";
    public static final String KEY_CROP_PHOTOS  = "CROP_PHOTOS";
    public static final String KEY_DEF_GROUP    = "DEF_GROUP";
    public static final String KEY_SERIAL_ALERT = "SERIAL_ALERT";
    public static final String KEY_INCOMPLETE_SURVEY_ALERT = "INCOMPLETE_SURVEY_ALERT";
    public static final String KEY_PAYPLAN_REQUIRED = "PAYPLAN_REQUIRED";
    public static final String KEY_SALE_NAME_REQUIRED = "SALE_NAME_REQUIRED";
    public static final String KEY_SALE_ID_REQUIRED = "SALE_ID_REQUIRED";
    public static final String KEY_NEEDS_WELCOME = "NEEDS_WELCOME";
    public static final String KEY_HINT_S1 = "HINT_S1";
    public static final String KEY_HINT_Q1 = "HINT_Q1";

    public static final String KEY_G_ID_TOKEN = "G_ID_TOKEN";

    public static final String KEY_LAST_SALE_TYPE = "LAST_SALE_TYPE";

    public static final String LAST_ACCOUNT_SIGNIN = "LAST_ACCOUNT";
    public static final String KEY_HAS_LINKED_ACCOUNTS = "HAS_LINKED_ACCOUNTS";

    public static final String KEY_ACCOUNT_IDS = "ACCOUNT_IDS";
    public static final String KEY_ENTERPRISE_NAMES = "ENTERPRISE_NAMES";
    public static final String KEY_ENTERPRISE_IDS = "ENTERPRISE_IDS";

    /**
     * These strings stay null until loadPreferences runs. After it, each one is null if its key
     * was never stored, except last_account_signin, which defaults to "".
     */
    public static String
        auth_account,
        auth_pw,
        auth_eid,
        currency,
        groups,
        ent_name,
        def_group,
        last_account_signin,
        account_ids,
        enterprise_names,
        enterprise_ids,
        g_id_token;

    public static String[] auth_eids;
    public static List<String> group_list;
    public static int last_sale_type;

    public static boolean
        crop_photos,
        needs_welcome,
        hint_shown_survey_1,
        hint_shown_queue_1,
        has_linked_accounts;

    public static boolean
        serial_alert,
        incomplete_survey_alert,
        payplan_required,
        sale_name_required,
        sale_id_required;

    /**
     * Takes App as the Context for the default preferences file and overwrites every field it
     * assigns on each call.
     */
    public static void loadPreferences(App app) {
        SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(app);

        auth_account                = prefs.getString(KEY_ACCOUNT, null);
        auth_pw                     = prefs.getString(KEY_PW, null);
        auth_eid                    = prefs.getString(KEY_EID, null);
        currency                    = prefs.getString(KEY_CURRENCY, null);

        groups                      = prefs.getString(KEY_GROUPS, null);
        // crop_photos and needs_welcome default to true when unset. Every other boolean defaults
        // to false.
        crop_photos                 = prefs.getBoolean(KEY_CROP_PHOTOS, true);
        // Must come after groups is read, because group_list is derived from that string through
        // Util.alist_unbarify.
        group_list                  = Util.alist_unbarify(groups);
        def_group                   = prefs.getString(KEY_DEF_GROUP, null);
        serial_alert                = prefs.getBoolean(KEY_SERIAL_ALERT, false);
        incomplete_survey_alert     = prefs.getBoolean(KEY_INCOMPLETE_SURVEY_ALERT, false);
        payplan_required            = prefs.getBoolean(KEY_PAYPLAN_REQUIRED, false);
        sale_name_required          = prefs.getBoolean(KEY_SALE_NAME_REQUIRED, false);
        sale_id_required            = prefs.getBoolean(KEY_SALE_ID_REQUIRED, false);
        needs_welcome               = prefs.getBoolean(KEY_NEEDS_WELCOME, true);
        hint_shown_survey_1         = prefs.getBoolean(KEY_HINT_S1, false);
        hint_shown_queue_1          = prefs.getBoolean(KEY_HINT_Q1, false);

        g_id_token                  = prefs.getString(KEY_G_ID_TOKEN, null);
        // Defaults to T_SALE when the key was never set.
        last_sale_type              = prefs.getInt(KEY_LAST_SALE_TYPE, Sale.T_SALE);

        last_account_signin         = prefs.getString(LAST_ACCOUNT_SIGNIN, "");
        has_linked_accounts         = prefs.getBoolean(KEY_HAS_LINKED_ACCOUNTS, false);

        account_ids                 = prefs.getString(KEY_ACCOUNT_IDS, null);
        enterprise_names            = prefs.getString(KEY_ENTERPRISE_NAMES, null);
        enterprise_ids              = prefs.getString(KEY_ENTERPRISE_IDS, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences settings      = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit   = settings.edit();
        edit.putString(key, value);
        // commit() writes to storage synchronously on the calling thread before returning.
        edit.commit();
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences settings      = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit   = settings.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        SharedPreferences settings      = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit   = settings.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Writes each value followed by a comma, so ["a","b"] is stored as "a,b," and an empty list as
     * "". The list itself must be non-null.
     */
    public static void setStringArrayPreference(Context context, String key, ArrayList<String> values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            stringBuilder.append(values.get(i));
            stringBuilder.append(",");
        }
        SharedPreferences settings      = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit   = settings.edit();
        edit.putString(key, stringBuilder.toString());
        edit.commit();
    }

    /**
     * Returns false for "0" or "" and true otherwise, so "5" gives true. value must be non-null,
     * because equals is called on it.
     */
    public static boolean prefValueValid(String value) {
        return !(value.equals("0") || value.equals(""));
    }
}
