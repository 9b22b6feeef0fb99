/*
 * Static helpers for the current time in milliseconds, deciding from the stored sync time whether
 * data is stale, checking connectivity and showing progress indicators.
 */
package com.mk.fbcommentphoto.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class CommonMethods {


    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    public static final String GET_CATEGORY = "GET_CATEGORY";
    public static final String GET_IMAGES = "GET_IMAGES";

    /**
     * Millisecond constants; a day is 86,400,000, which fits in an int.
     */
    public static final int DAY_CALCULATE = 24 * 60 * 60 * 1000;
    public static final int HOUR_CALCULATE = 60 * 60 * 1000;
    public static final int MIN_CALCULATE = 60 * 1000;

    public static long getEpochMilliSeconds() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }


    /**
     * Reuses the given HUD if it is showing and otherwise creates one with the text "Connecting".
     * Either way, show is called and the HUD in use is returned.
     */
    public static ProgressHUD displayPrograssBar(Activity act, ProgressHUD currenthud) {
        ProgressHUD prograssBar = currenthud;
        if (prograssBar == null || !prograssBar.isShowing())
            prograssBar = ProgressHUD.show(act, "Connecting", true, true);
        prograssBar.show();
        return prograssBar;
    }


    /**
     * Whole days since the last sync, truncated. A gap of 2.9 days gives 2, which is false; 3.1
     * days gives 3, which is true. A never-stored time of 0 counts as very old and gives true.
     */
    public static Boolean checkSession(AppPreference mapPreference) {

        long previousTime = mapPreference.getLastSynTime();

        //in milliseconds
        long diff = CommonMethods.getEpochMilliSeconds() - previousTime;

        int diffDays = (int) (diff / DAY_CALCULATE);

        Log.e("time", "time " + diffDays);

        return diffDays > 2;
    }


    public static Boolean checkInternets(Context context) {
        // check for network connectivity
        if (!NetworkUtil.chkConnectionStatus(context))
            return false;
        else
            return true;
    }

    /**
     * Cancelability follows backpress. The dialog is shown here only when backpress is false;
     * otherwise the caller must show it.
     */
    public static ProgressDialog getDisplayPrograss(Context context, String message, Boolean backpress) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(backpress);
        if (!backpress)
            progressDialog.show();
        return progressDialog;
    }

}
