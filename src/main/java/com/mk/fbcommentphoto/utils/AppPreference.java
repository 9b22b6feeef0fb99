/*
 * Keeps cached JSON text under caller-chosen keys and a last-sync timestamp in one private
 * SharedPreferences file named after the app's package.
 */
package com.mk.fbcommentphoto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreference {

    private SharedPreferences appSharedPrefs;
    /**
     * One editor is made at construction and reused; each setter commits synchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    private static String appString = "fbString";
    private Context context;

    public AppPreference(Context context) {
        // Keeps the application context, so holding this object doesn't keep an activity alive.
        this.context = context.getApplicationContext();
        this.appSharedPrefs = context.getSharedPreferences(
                this.getAppPrefsString(appString), Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }


    /**
     * For example, package com.x with key fbString gives the file name "com.x.fbString".
     */
    private String getAppPrefsString(String key) {
        return context.getPackageName() + "." + key;
    }



    public void setJsonImages(String content, String ResponseString) {
        prefsEditor.putString(content, ResponseString);
        prefsEditor.commit();
    }

    /**
     * Returns null when nothing is stored under the key. Throws JSONException when the stored text
     * is not a JSON array.
     */
    public JSONArray getJsonImages(String content) throws JSONException {
        String jsonObject = appSharedPrefs.getString(content, "");
        if(TextUtils.isEmpty(jsonObject))
        {
            return null;
        }
        return new JSONArray(jsonObject);
    }

    public void setLastSynTime(long data)
    {
        prefsEditor.putLong("synchTime", data );
        prefsEditor.commit();
    }

    public long getLastSynTime()
    {
        // Gives 0 when never set, so checkSession treats the data as long expired.
        return appSharedPrefs.getLong( "synchTime",0);
    }

}
