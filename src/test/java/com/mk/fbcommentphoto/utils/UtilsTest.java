/*
 * Checks the utility layer under Robolectric: AppPreference storing JSON image lists and a
 * last-sync time, CommonMethods judging a session from that time, reporting network state from the
 * active network, and creating or reusing progress dialogs. Each test works on the fresh
 * application Robolectric provides, so preference values start unset.
 */
package com.mk.fbcommentphoto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepImageListsAndSyncTime() throws JSONException {
        AppPreference preference = new AppPreference(app);
        // An unset key reads as null.
        assertNull(preference.getJsonImages(CommonMethods.GET_IMAGES));
        preference.setJsonImages(CommonMethods.GET_IMAGES, "[\"a.jpg\",\"b.jpg\"]");
        // Reading through a new AppPreference shows the value lives in shared storage rather than
        // in the instance.
        assertEquals("b.jpg", new AppPreference(app).getJsonImages(CommonMethods.GET_IMAGES).getString(1));
        // An empty stored string also reads as null, while malformed text surfaces as a
        // JSONException instead of null.
        preference.setJsonImages(CommonMethods.GET_CATEGORY, "");
        assertNull(preference.getJsonImages(CommonMethods.GET_CATEGORY));
        preference.setJsonImages(CommonMethods.GET_CATEGORY, "{not json");
        assertThrows(JSONException.class, () -> preference.getJsonImages(CommonMethods.GET_CATEGORY));

        // The sync time defaults to 0.
        assertEquals(0, preference.getLastSynTime());
        preference.setLastSynTime(1234L);
        assertEquals(1234L, new AppPreference(app).getLastSynTime());
    }

    @Test
    public void sessionExpiresAfterThreeFullDays() {
        AppPreference preference = new AppPreference(app);
        // With the sync time at 0 the check passes. One MIN_CALCULATE short of three days ago it
        // fails, and three days ago it passes. The margin of one MIN_CALCULATE keeps the failing
        // case stable while the clock moves between setting the time and checkSession reading it.
        assertTrue(CommonMethods.checkSession(preference));
        long threeDays = 3L * CommonMethods.DAY_CALCULATE;
        preference.setLastSynTime(CommonMethods.getEpochMilliSeconds() - threeDays + CommonMethods.MIN_CALCULATE);
        assertFalse(CommonMethods.checkSession(preference));
        preference.setLastSynTime(CommonMethods.getEpochMilliSeconds() - threeDays);
        assertTrue(CommonMethods.checkSession(preference));
    }

    @Test
    public void internetCheckFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi reads as online and disconnected Wi-Fi as offline; no active network at
        // all also reads as offline, with no exception.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(CommonMethods.checkInternets(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(CommonMethods.checkInternets(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CommonMethods.checkInternets(app));
    }

    @Test
    public void progressHudIsReusedWhileShowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressHUD hud = CommonMethods.displayPrograssBar(activity, null);
        assertTrue(hud.isShowing());
        // While the given dialog is still showing, the same dialog is returned; once it is
        // dismissed, a new one is created and shown.
        assertSame(hud, CommonMethods.displayPrograssBar(activity, hud));
        hud.dismiss();
        ProgressHUD next = CommonMethods.displayPrograssBar(activity, hud);
        assertNotSame(hud, next);
        assertTrue(next.isShowing());

        // Passing false returns a dialog that is showing, and passing true returns one that is
        // not.
        assertTrue(CommonMethods.getDisplayPrograss(activity, "Wait", false).isShowing());
        assertFalse(CommonMethods.getDisplayPrograss(activity, "Wait", true).isShowing());
    }
}
