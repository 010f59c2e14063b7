/*
 * Tests the routing plug-in taken from a launched MainActivity: its action dispatch through
 * execute, and how remapUri redirects file URIs under the data folder of app 7. Each test writes
 * the current-app JSON into shared preferences and then polls remapUri, so it never assumes the
 * plug-in picks up the write at once. For a V3 engine, a missing page under the app folder is
 * expected to map to a generated copy of the starting page with a base element in its head.
 */
package com.evtavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvtavelRoutingPluginTest {

    private EvtavelRoutingPlugin plugin;
    private File appDir;

    @Before
    public void launch() {
        MainActivity activity = MainActivityTest.launch();
        plugin = (EvtavelRoutingPlugin) MainActivityTest.appView(activity).getPluginManager().getPlugin("EvtavelRoutingPlugin");
        // The trailing 7 matches the appId 7 in every JSON these tests write.
        appDir = new File(activity.getFilesDir(), "EvtavelDataDir/7");
    }

    private Uri remap(String path) {
        // The tests read a null result as no remapping and a non-null URI as the replacement
        // target.
        return plugin.remapUri(Uri.parse("file://" + path));
    }

    /** Writes the current app and waits, with a bound, until the plug-in's refresh shows in remapUri. */
    private void setCurrentApp(String json, boolean remapped) throws InterruptedException {
        MainActivityTest.prefs().edit().putString(MainActivity.EVTAVEL_CURRENT_APPID, json).commit();
        // This polls at most 100 times at 50 ms apart, about five seconds, probing a missing .html
        // page in appDir until whether it is remapped equals the expected state; if the bound runs
        // out it returns quietly and the assertions that follow fail instead.
        for (int i = 0; i < 100 && (remap(appDir + "/missing.html") != null) != remapped; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void getCapabilitiesAnswersThroughExecuteAndUnknownActionIsRefused() throws Exception {
        // A one-element array lets the anonymous callback hand back the result it receives.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };

        assertTrue(plugin.execute("getCapabilities", new JSONArray(), callback));
        assertEquals("{\"version\":\"1.0.0\",\"features\":[\"v3-spa-fallback\"]}", result[0].getMessage());
        // An action name that execute does not accept answers false rather than throwing;
        // refreshFromPrefs is expected to be such a name.
        assertFalse(plugin.execute("refreshFromPrefs", new JSONArray(), callback));
    }

    @Test
    public void v3AppGetsFallbackPageForMissingHtmlOnly() throws Exception {
        appDir.mkdirs();
        // The head tag is upper case and carries an attribute, so the expected output shows the
        // base element placed right after the whole opening tag, whatever its case.
        Files.write(new File(appDir, "1.html").toPath(), "<html><HEAD lang=\"en\"><title>1</title></head></html>".getBytes());
        File fallback = new File(appDir, ".evtavel-spa-fallback-1.html");

        setCurrentApp("{\"engine\":\"V3\",\"appId\":7,\"startingPageId\":\"1\"}", true);
        assertEquals("<html><HEAD lang=\"en\"><base href=\"file://" + appDir + "/\"><title>1</title></head></html>",
                new String(Files.readAllBytes(fallback.toPath())));
        // Both about.html and the extension-less about map to the fallback page.
        assertEquals(Uri.fromFile(fallback), remap(appDir + "/about.html"));
        assertEquals(Uri.fromFile(fallback), remap(appDir + "/about"));
        // Not remapped: the existing 1.html and the non-HTML missing.css. appDir +
        // "7/missing.html" gives a path in the folder 77, which shares the prefix of appDir but
        // lies outside it.
        assertNull(remap(appDir + "/1.html"));
        assertNull(remap(appDir + "/missing.css"));
        assertNull(remap(appDir + "7/missing.html"));

        // After deletion, the next remap is expected to write the fallback file again.
        fallback.delete();
        assertEquals(Uri.fromFile(fallback), remap(appDir + "/about.html"));
        assertTrue(fallback.isFile());

        // Without "engine":"V3" the helper waits until the probe is no longer remapped.
        setCurrentApp("{\"appId\":7,\"startingPageId\":\"1\"}", false);
        assertNull(remap(appDir + "/about.html"));
    }
}
