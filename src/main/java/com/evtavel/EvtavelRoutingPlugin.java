package com.evtavel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evtavel.util.CordovaMethod;
import com.evtavel.util.ReflectiveCordovaPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EvtavelRoutingPlugin — JS Interface for the Evtavel App Shell native routing layer.
 *
 * Responsibilities:
 *   - Implement CordovaPlugin.remapUri(Uri) to serve an SPA fallback page for
 *     file:// HTML navigations inside a v3 app that point at missing files.
 *   - Provide a JS interface for querying native routing capabilities.
 *
 * Cache invalidation:
 *   - "fl_current_app_id" is watched via OnSharedPreferenceChangeListener and
 *     the cached paths are recomputed on the Cordova thread pool.
 *
 * Redirect strategy:
 *   - The fallback page is a copy of the starting page with an explicit
 *     <base> tag pointing at the app directory, written to disk once, so that
 *     relative assets resolve against the app folder.
 */
public class EvtavelRoutingPlugin extends ReflectiveCordovaPlugin {

    /**
     * Refreshes the cache before registering the listener. The preference file name must match the
     * one MainActivity writes "fl_current_app_id" into.
     */
    @Override
    protected void pluginInitialize() {

        prefs = cordova.getActivity()
                .getApplicationContext()
                .getSharedPreferences(NATIVE_STORAGE_PREFS, Context.MODE_PRIVATE);

        // The refresh is asynchronous, so remapUri passes everything through until the first
        // refresh has published its fields.
        refreshFromPrefs("pluginInitialize");

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // Only the app-id key triggers a refresh. Calling equals on the constant keeps a
                // null key from throwing.
                if (EVTAVEL_CURRENT_APPID.equals(key)) {
                    refreshFromPrefs("onSharedPreferenceChanged");
                }
            }
        };

        // SharedPreferences holds registered listeners weakly, which is why prefsListener is kept
        // in a field.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDestroy() {

        // Nulling the listener keeps a second onDestroy from unregistering it again.
        if (prefs != null && prefsListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }

        super.onDestroy();
    }

    // =========================================================================
    // CACHE REFRESH
    // =========================================================================

    /**
     * Dispatches the reading of SharedPreferences to the cordova ThreadPool
     * so that the caller's thread is not blocked.
     */
    private void refreshFromPrefs(final String source) {

        // Parsing and writing the fallback file happen off the calling thread. The results reach
        // remapUri through the volatile fields.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                refreshFromPrefsBlocking(source);
            }
        });
    }

    private synchronized void refreshFromPrefsBlocking(String source) {

        // An empty value means no current app, and all cached paths are cleared.
        String stored = prefs.getString(EVTAVEL_CURRENT_APPID, "");

        // No app in prefs.
        if (TextUtils.isEmpty(stored)) {
            // Empty paths make remapUri pass every URI through.
            isV3App           = false;
            appBasePath       = "";
            spaPageHtmlPath   = "";
            spaFallbackHtmlPath = "";
            return;
        }

        try {
            JSONObject obj = new JSONObject(stored);

            // The engine name is matched case-insensitively. A missing "engine" key means legacy.
            // The string MainActivity.onCreate writes has no engine key, so on its own it leaves
            // isV3App false.
            boolean v3 = "v3".equalsIgnoreCase(obj.optString("engine", ""));

            String appId = "";
            if (obj.has("appId")) {
                // String.valueOf accepts a numeric or a string id, so 123 and "123" both become
                // "123".
                appId = String.valueOf(obj.get("appId"));
            }

            String startingPageId = "";
            if (obj.has("startingPageId")) {
                startingPageId = String.valueOf(obj.get("startingPageId"));
            }

            // appDir = <filesDir>/EvtavelDataDir/<appId>/

            String documentsBase = cordova.getActivity().getFilesDir().getPath() + "/EvtavelDataDir/";

            // The trailing slash is part of the rule remapUri relies on. With files dir
            // "/data/files" and appId 123 this gives "/data/files/EvtavelDataDir/123/". Without
            // the slash, a prefix check would also match "/data/files/EvtavelDataDir/1234/".
            String newBasePath = appId.isEmpty() ? "" : documentsBase + appId + "/";

            // Starting page: appDir/<startingPageId>.html
            String newSpaPage     = (!appId.isEmpty() && !startingPageId.isEmpty())
                    ? documentsBase + appId + "/" + startingPageId + ".html"
                    : "";

            // Fallback file inside appDir
            String newSpaFallback = (!appId.isEmpty() && !startingPageId.isEmpty())
                    ? documentsBase + appId + "/" + EVTAVEL_SPA_FALLBACK_PREFIX + startingPageId + ".html"
                    : "";

            // Only v3 apps get a fallback file written into their appDir.
            if (v3 && !newSpaFallback.isEmpty()) {
                // The fallback is written before the new paths are published. If it fails here,
                // remapUri rebuilds it on demand.
                buildSpaFallbackHtml(newSpaPage, newBasePath, newSpaFallback);
            }

            // Each field is published separately. A concurrent remapUri may briefly see old and
            // new values mixed.
            isV3App             = v3;
            appBasePath         = newBasePath;
            spaPageHtmlPath     = newSpaPage;
            spaFallbackHtmlPath = newSpaFallback;

        } catch (JSONException e) {
            // JSON malformed — keep previous cache.
            Log.w(TAG, "  refreshFromPrefs: JSON parse error, keeping previous cache: " + e.getMessage());
        }
    }

    // =========================================================================
    // JS INTERFACE
    // =========================================================================

    /**
     * Returns the native routing plugin capabilities to JS.
     */
    @CordovaMethod
    private void getCapabilities(CallbackContext callbackContext) throws JSONException {

        // The result is {"version":"1.0.0","features":["v3-spa-fallback"]}.
        JSONObject result = new JSONObject();
        result.put("version", VERSION);

        JSONArray features = new JSONArray();
        features.put("v3-spa-fallback");
        result.put("features", features);

        callbackContext.success(result);
    }

    // =========================================================================
    // NAVIGATION REMAP — CordovaPlugin.remapUri
    // =========================================================================

    /**
     * Intercepts file:// URIs.
     *
     * Decision flow:
     *   1. Fast gate — only v3 apps and paths inside the app directory, no I/O.
     *   2. Non-HTML resources pass through.
     *   3. If the file exists → return null and let Cordova proceed.
     *   4. Otherwise return the SPA fallback Uri, rebuilding the file if absent.
     */
    @Override
    public Uri remapUri(Uri uri) {

        // Returning null leaves the URI unchanged for Cordova.
        if (uri == null || !"file".equals(uri.getScheme())) return null;

        // ── FAST GATE (synchronous hot path) ─────────────────────────────────

        if (!isV3App) return null;                       // legacy → pass-through

        // spaFallbackHtmlPath is set under the same condition as spaPageHtmlPath, so it is
        // non-empty here too.
        if (appBasePath.isEmpty() || spaPageHtmlPath.isEmpty()) return null;

        String path = uri.getPath();
        if (path == null) return null;

        // File outside of the app's directory → never remap.
        if (!path.startsWith(appBasePath)) return null;

        // Only HTML files are interceptable by SPA router.
        // Resolve the file name (last path segment).
        int slash = path.lastIndexOf('/');
        // A segment without a dot, such as ".../123/about", is treated as an HTML navigation.
        // "x.HTML" counts as html once lowercased.
        String fileName = (slash >= 0) ? path.substring(slash + 1) : path;

        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String ext = fileName.substring(dot + 1).toLowerCase();
            // Static resource (css, js, images, fonts) → never remap.
            if (!"html".equals(ext) && !"htm".equals(ext)) return null;
        }

        // ── FILE EXISTENCE CHECK (post-gate, HTML navigations only) ──────────
        boolean fileExists = new File(path).isFile();

        if (fileExists) return null; // file exists → pass-through

        // Any navigation to a nonexistent file is redirected to the SPA fallback.
        // Rebuild the fallback on demand if it is absent.
        File fallbackFile = new File(spaFallbackHtmlPath);
        // The rebuild does file I/O on the remapUri caller's thread, and only when the fallback
        // file is absent.
        if (!fallbackFile.isFile()) {
            boolean rebuilt = buildSpaFallbackHtml(spaPageHtmlPath, appBasePath, spaFallbackHtmlPath);

            // If the rebuild fails (no starting page, no <head>, or an I/O error), the original
            // missing-file load goes ahead.
            if (!rebuilt) return null;
        }

        return Uri.fromFile(fallbackFile);
    }

    /**
     * Builds and atomically writes a SPA fallback HTML file: a copy of the
     * starting page with a <base> tag pointing at the app directory injected
     * right after the opening <head> tag.
     */
    private boolean buildSpaFallbackHtml(String spaPageHtmlPath, String appBasePath, String spaFallbackHtmlPath) {

        try {

            // A missing starting page throws IOException, which ends in a false return.
            byte[] rawBytes = Files.readAllBytes(Paths.get(spaPageHtmlPath));
            String html = new String(rawBytes, StandardCharsets.UTF_8);

            // Find the head tag case-insensitively
            int headIndex = indexOfIgnoreCase(html, "<head");
            if (headIndex < 0) {
                Log.w(TAG, "  buildSpaFallbackHtml: no <head> tag in " + spaPageHtmlPath);
                return false;
            }

            // Injection goes after the first '>' following "<head", so "<head lang=x>" keeps its
            // attributes.
            int headEnd = html.indexOf(">", headIndex);
            if (headEnd < 0) {
                Log.w(TAG, "  buildSpaFallbackHtml: <head> tag not closed in " + spaPageHtmlPath);
                return false;
            }

            // Construct the <base> tag
            String injectedTag = "<base href=\"file://" + appBasePath + "\">";

            // Inject right after the <head> tag
            String modifiedHtml = html.substring(0, headEnd + 1) + injectedTag + html.substring(headEnd + 1);

            Path destPath = Paths.get(spaFallbackHtmlPath);
            // The temp file sits beside the target so the atomic move stays on one filesystem. If
            // the move is unsupported, it throws an IOException and the method returns false.
            Path tmpPath = Paths.get(spaFallbackHtmlPath + ".tmp");

            byte[] modifiedBytes = modifiedHtml.getBytes(StandardCharsets.UTF_8);
            Files.write(tmpPath, modifiedBytes);

            // Write to a temp file first and move it in place so readers never see a partial file
            Files.move(tmpPath, destPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            return true;
        } catch (IOException e) {
            Log.w(TAG, "  buildSpaFallbackHtml: IO error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the first case-insensitive match. A search string longer than str makes limit
     * negative and returns -1. An empty search string returns 0.
     */
    private static int indexOfIgnoreCase(String str, String searchStr) {
        int strLen = str.length();
        int searchLen = searchStr.length();
        int limit = strLen - searchLen;
        for (int i = 0; i <= limit; i++) {
            if (str.regionMatches(true, i, searchStr, 0, searchLen)) {
                return i;
            }
        }
        return -1;
    }

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    private static final String TAG                         = "EvtavelRoutingPlugin";
    /**
     * This is the plugin version reported by getCapabilities, not the app version.
     */
    private static final String VERSION                     = "1.0.0";
    /**
     * Must equal the preferences name MainActivity uses.
     */
    private static final String NATIVE_STORAGE_PREFS        = "NativeStorage";
    private static final boolean DEBUG                      = BuildConfig.DEBUG;

    private static final String EVTAVEL_CURRENT_APPID       = "fl_current_app_id";

    // SPA fallback HTML file prefix.
    // The generated file is placed inside the app's own directory
    // (<filesDir>/EvtavelDataDir/<appId>/) so that relative assets resolve
    // through the app folder.
    // Format: ".evtavel-spa-fallback-<startingPageId>.html"
    private static final String EVTAVEL_SPA_FALLBACK_PREFIX = ".evtavel-spa-fallback-";

    // =========================================================================
    // STATE
    // =========================================================================

    private SharedPreferences prefs;

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    // Parsed from "fl_current_app_id": { engine: "v3", appId: N, startingPageId: N }
    // false = legacy or not initialised.
    private volatile boolean  isV3App            = false;
    private volatile String   appBasePath        = "";
    private volatile String   spaPageHtmlPath    = "";

    // Absolute path to the SPA fallback HTML file.
    private volatile String   spaFallbackHtmlPath = "";
}
