/*
 * Tests MainActivity under Robolectric: what a first launch and a relaunch store and load, the
 * script loaded after each page, layout on keyboard toggles, exit, receiver registration, stored
 * data and device classification. Its static helpers launch a fully set-up activity, open the
 * "NativeStorage" preferences, read the private appView field by reflection and return the URL the
 * shadowed WebView loaded last; the routing plug-in test reuses them. Preferences written before
 * launch() decide what that launch does.
 */
package com.evtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.evtavel.enums.DeviceClassification;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The script expected when a page finishes and neither the link override nor the alert
     * applies: it waits for deviceready, then runs the pending native page transition.
     */
    private static final String PENDING_TRANSITION = "javascript:document.addEventListener('deviceready',function(){window.plugins.nativepagetransitions.executePendingTransition(function(){},function(){});});";

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    }

    static CordovaWebView appView(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "appView");
    }

    static String lastLoadedUrl(MainActivity activity) {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    /**
     * Posts onPageFinished through the plug-in manager and returns what was loaded last; if
     * nothing is loaded in answer, the result is whatever was loaded before.
     */
    static String pageFinished(MainActivity activity, String url) {
        appView(activity).getPluginManager().postMessage("onPageFinished", url);
        return lastLoadedUrl(activity);
    }

    @Test
    public void firstLaunchCopiesFilesSeedsPrefsAndLoadsMaintenancePage() {
        MainActivity activity = launch();
        File dataDir = new File(activity.getFilesDir(), "EvtavelDataDir");

        // A first launch with empty preferences copies these files into EvtavelDataDir and seeds
        // user details, version 1.0.1 and the framework version, but no current app.
        assertTrue(new File(dataDir, "maintenance.html").isFile());
        assertTrue(new File(dataDir, "link_override.js").isFile());
        assertEquals("{\"name\":\"\"}", prefs().getString(MainActivity.EVTAVEL_USER_DETAILS, null));
        assertEquals("1.0.1", prefs().getString(MainActivity.EVTAVEL_APP_PV, null));
        assertEquals("{\"version\": false}", prefs().getString(MainActivity.EVTAVEL_FRAMEWORK_VERSION, null));
        assertNull(prefs().getString(MainActivity.EVTAVEL_CURRENT_APPID, null));
        // With no current app, the maintenance page is loaded from the copied folder, not from the
        // assets.
        assertEquals("file://" + dataDir.getPath() + "/maintenance.html", lastLoadedUrl(activity));
    }

    @Test
    public void relaunchWritesCurrentAppAndLocaleButNewVersionResetsDefaultApp() {
        // The stored version equals the 1.0.1 a first launch seeds, so this launch counts as a
        // relaunch of the same version, with default app 123, launch page 456 and locale fr.
        prefs().edit().putString(MainActivity.EVTAVEL_APP_PV, "1.0.1").putString(MainActivity.EVTAVEL_DEFAULT_APPID, "123")
                .putString(MainActivity.EVTAVEL_LAUNCH_PAGE, "456").putString("appLocale", "fr").commit();
        MainActivity activity = launch();

        // The current app is built from the default app and launch page with legacy set to 1; the
        // exact spacing of the JSON is checked.
        assertEquals("{\"appId\" : 123,\"legacy\": 1,\"startingPageId\": 456}", prefs().getString(MainActivity.EVTAVEL_CURRENT_APPID, null));
        // The data folder is not copied on this relaunch.
        assertFalse(new File(activity.getFilesDir(), "EvtavelDataDir").exists());
        // The stored locale is applied both to the JVM default and to the activity's resource
        // configuration.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // A stored 1.0.0 differs from 1.0.1, so the next launch takes the new-version path: the
        // default app becomes an empty string and no current app is written.
        prefs().edit().putString(MainActivity.EVTAVEL_APP_PV, "1.0.0").remove(MainActivity.EVTAVEL_CURRENT_APPID).commit();
        launch();
        assertEquals("", prefs().getString(MainActivity.EVTAVEL_DEFAULT_APPID, null));
        assertNull(prefs().getString(MainActivity.EVTAVEL_CURRENT_APPID, null));
    }

    @Test
    public void pageFinishedLoadsTheScriptForThePage() {
        MainActivity activity = launch();
        // With no current app stored, a finished page loads only the pending transition.
        assertEquals(PENDING_TRANSITION, pageFinished(activity, "file:///x/page_1.html"));

        // Once a current app and the alert flag are stored, a page other than index.html gets a
        // deviceready script that sets up slide transitions.
        prefs().edit().putString(MainActivity.EVTAVEL_CURRENT_APPID, "{\"appId\": 7}").putString(MainActivity.EVTAVEL_TRIGGER_ALERT, "true").commit();
        String linkOverride = pageFinished(activity, "file:///x/page_1.html");
        assertTrue(linkOverride.startsWith("javascript:document.addEventListener('deviceready'"));
        assertTrue(linkOverride.contains("nativepagetransitions.slide("));

        // index.html with the flag "true" gets a script with alert( and the flag is reset to
        // "false", so the next index.html load gets only the pending transition.
        assertTrue(pageFinished(activity, "file:///x/index.html").contains("alert("));
        assertEquals("false", prefs().getString(MainActivity.EVTAVEL_TRIGGER_ALERT, null));
        assertEquals(PENDING_TRANSITION, pageFinished(activity, "file:///x/index.html"));
    }

    /** Robolectric's WebView drops its frame: this one keeps the height it is laid out to. */
    @Implements(WebView.class)
    public static class FramedWebView extends ShadowWebView {
        /**
         * Height of the last frame set on the web view.
         */
        int height;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // For example, top 0 and bottom 270 store 270.
            height = bottom - top;
            return true;
        }
    }

    @Test
    @Config(shadows = FramedWebView.class)
    public void keyboardToggleLaysTheWebViewOutToTheVisibleHeight() {
        MainActivity activity = launch();
        pageFinished(activity, "file:///x/index.html");
        View root = activity.getWindow().getDecorView();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        FramedWebView webView = Shadow.extract(appView(activity).getView());

        // A global layout pass with the display 270 px high is expected to lay the web view out to
        // exactly 270 px.
        display.setHeight(270);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(270, webView.height);

        // With the display back at the root's height, the next layout pass restores the web view
        // to full height.
        display.setHeight(root.getHeight());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root.getHeight(), webView.height);
    }

    @Test
    public void exitFinishesTheActivity() {
        MainActivity activity = launch();
        // The exit message, posted like any plug-in message, is expected to finish the activity.
        appView(activity).getPluginManager().postMessage("exit", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredReceiverIsNotExportedAndReached() {
        MainActivity activity = launch();
        final int[] received = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("com.evtavel.TEST"));
        // Of the two export flags only RECEIVER_NOT_EXPORTED may be set on this receiver; if the
        // receiver is not found the check is skipped, but delivery is still asserted below.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
            }
        }
        activity.sendBroadcast(new Intent("com.evtavel.TEST"));
        // Broadcasts reach the receiver through the main looper, so it must be idled before the
        // count is 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);
    }

    @Test
    public void storedDataIsReadBackOnResume() {
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getStoredData().isEmpty());

        HashMap<String, String> data = new HashMap<>();
        data.put("token", "abc");
        // After write, a pause and resume is expected to make getStoredData return a map equal to
        // the one written.
        MainActivity.write(activity, data);
        controller.pause().resume();
        assertEquals(data, activity.getStoredData());
    }

    @Test
    public void loadURLCurrentWebViewLoadsTheFullUrl() {
        MainActivity activity = launch();
        activity.loadURLCurrentWebView("file:///android_asset/www/maintenance.html");
        assertEquals("file:///android_asset/www/maintenance.html", lastLoadedUrl(activity));
    }

    @Test
    public void deviceClassificationSplitsAt640Dp() {
        MainActivity activity = launch();
        // 639.9 dp is a phone and 640 dp already a tablet, so the split is inclusive on the tablet
        // side.
        assertEquals(DeviceClassification.DEVICE_PHONE, activity.getDeviceClassification(639.9f));
        assertEquals(DeviceClassification.DEVICE_TABLET, activity.getDeviceClassification(640f));
    }
}
