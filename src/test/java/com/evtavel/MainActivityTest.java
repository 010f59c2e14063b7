package com.evtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }

    static String lastLoadedUrl(MainActivity activity) {
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchCopiesFilesSeedsPrefsAndLoadsMaintenancePage() {
        MainActivity activity = launch();
        File dataDir = new File(activity.getFilesDir(), "EvtavelDataDir");
        SharedPreferences prefs = prefs(activity);

        assertTrue(new File(dataDir, "maintenance.html").isFile());
        assertTrue(new File(dataDir, "default.js").isFile());
        assertEquals("{\"name\":\"\"}", prefs.getString(MainActivity.EVTAVEL_USER_DETAILS, null));
        assertEquals("1.0.1", prefs.getString(MainActivity.EVTAVEL_APP_PV, null));
        assertEquals("", prefs.getString(MainActivity.EVTAVEL_DEFAULT_APPID, null));
        assertEquals("file://" + dataDir.getPath() + "/maintenance.html", lastLoadedUrl(activity));
    }
}
