/*
 * Hosts the Cordova web view for the app shell and keeps its state in the "NativeStorage"
 * preferences. onCreate refreshes the user details from a bundled asset. When the installed
 * version name differs from the stored one, it recopies the bundled "www" files into
 * EvtavelDataDir and resets the launch keys. If a default app id is stored, it writes the
 * current-app record, applies any saved locale and then loads maintenance.html from that
 * directory. Each time a page finishes loading, onMessage injects a script chosen by the page URL
 * and an alert flag, and reinstalls a keyboard listener that resizes the web view. onResume
 * restores a string map that the static read and write methods keep in one serialized file.
 */
package com.evtavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evtavel.enums.DeviceClassification;
import com.ravindu1024.utils.KeyboardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    /**
     * getDeviceClassification compares widths in dp against this value: 640 or more counts as a
     * tablet, 639.9 as a phone.
     */
    private static final int MINIMUM_TABLET_WIDTH_DP = 640;
    /**
     * Keys in the "NativeStorage" preferences. EVTAVEL_CURRENT_APPID has the same value as the key
     * EvtavelRoutingPlugin parses.
     */
    public static final String EVTAVEL_LAUNCH_PAGE = "fl_launch_page";
    public static final String EVTAVEL_DEFAULT_APPID = "fl_default_app_id";
    public static final String EVTAVEL_CURRENT_APPID = "fl_current_app_id";
    /**
     * Directory name under getFilesDir(). Both the asset copy and the default maintenance page use
     * it.
     */
    public static final String EVTAVEL_LOCAL_DIRECTORY = "EvtavelDataDir";
    public static final String EVTAVEL_TRIGGER_ALERT = "fl_trigger_alert";
    public static final String EVTAVEL_USER_DETAILS = "fl_user_details";
    public static final String EVTAVEL_APP_PV = "FLT_AppVersion";
    public static final String EVTAVEL_FRAMEWORK_VERSION = "fl_framework_version";
    private boolean wipCommandsProcessingFlag = false;
    private ExecutorService threadPool;
    private String applicationMode = null;
    /**
     * Static, so getEngine can be read without an activity reference.
     */
    private static SystemWebViewEngine engine;
    private boolean wasOpened;
    private JSONObject defaultJS;
    /**
     * Static and replaced on every onResume. Each new Handler binds to the looper of the thread
     * running onResume.
     */
    private static Handler mainHandler;
    /**
     * Filled in onResume. It becomes an empty map when the serialized file is missing or
     * unreadable, so getStoredData is not null after the first resume.
     */
    private HashMap<String, String> storedData;

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Apps targeting API 34 or higher must pass an export flag when registering receivers on
        // Android 14+. Without one, registration throws. Every receiver registered here is
        // therefore marked not exported: it still gets this app's and the system's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the same "NativeStorage" file EvtavelRoutingPlugin watches.
        final SharedPreferences appsPref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        // An empty value means no version was ever recorded, as on a first launch, and this forces
        // the asset copy below.
        final String appFirstVersionName = appsPref.getString(EVTAVEL_APP_PV, "");
        // Runs on every launch, so the stored user details are rewritten from the bundled asset
        // each time.
        setupUserDetails(appsPref);
        String localDirectoryFullPath = getFilesDir().getPath() + "/" + EVTAVEL_LOCAL_DIRECTORY + "/";
        String defaultUrl = localDirectoryFullPath + "maintenance.html";
        PackageManager manager = getPackageManager();
        final SharedPreferences.Editor editor = appsPref.edit();

        // With no PackageManager, the version check and copy are skipped and the stored keys stay
        // unchanged.
        if (manager != null) {
            String version;
            try {
                version = manager.getPackageInfo(getPackageName(), 0).versionName;
                // A new or changed app version gets a fresh copy of the bundled files
                if (appFirstVersionName.equals("") || !version.equals(appFirstVersionName)) {
                    copyCoreFiles();
                    // Clearing the default app id here means the check at the next block finds ""
                    // and writes no current-app record on the launch after an update.
                    editor.putString(EVTAVEL_LAUNCH_PAGE, "");
                    editor.putString(EVTAVEL_DEFAULT_APPID, "");
                    editor.putString(EVTAVEL_FRAMEWORK_VERSION, "{\"version\": false}");
                }
                // Stored even when unchanged. Stored "1.0.0" with installed "1.0.1" triggers one
                // copy, and the next launch with "1.0.1" skips it.
                editor.putString(EVTAVEL_APP_PV, version);
                // apply() updates the in-memory preferences at once, so the getString calls below
                // already see the reset values.
                editor.apply();
            } catch (PackageManager.NameNotFoundException e) {
                // The copy and key resets are skipped, and the log line prints "null".
                version = null;
            }
            Log.i("Evtavel", "Version Name = " + version);
        }

        final String defaultAppID = appsPref.getString(EVTAVEL_DEFAULT_APPID, "");
        if (!defaultAppID.equals("")) {
            String launchPageID = appsPref.getString(EVTAVEL_LAUNCH_PAGE, "");
            // The JSON is built by concatenation with unquoted values. Ids 123 and 456 give
            // {"appId" : 123,"legacy": 1,"startingPageId": 456}. An empty launch page produces
            // text that fails to parse, and EvtavelRoutingPlugin then keeps its previous cache.
            // Writing this key fires the plugin's change listener.
            editor.putString(EVTAVEL_CURRENT_APPID, "{\"appId\" : " + defaultAppID + ",\"legacy\": 1,\"startingPageId\": " + launchPageID + "}");
            editor.apply();
        }

        // The stored value is used as a language code for the Locale. An empty value keeps the
        // device locale.
        String appLocale = appsPref.getString("appLocale", "");
        if (!appLocale.equals("")) {
            Locale locale = new Locale(appLocale);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        loadUrl(defaultUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainHandler = new Handler();
        // read returns null when the file is absent or cannot be deserialized.
        this.storedData = read(this);
        if (storedData == null)
            storedData = new HashMap<String, String>();
    }

    @Override
    public void loadUrl(String url) {
        Log.d("Loading URL", "file://" + url);
        super.loadUrl("file://" + url);

    }
    /**
     * Passes the URL through unchanged, so the caller supplies the scheme.
     */
    public void loadURLCurrentWebView(String url){
        super.appView.loadUrl(url);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // The data for this message is cast to a String URL further down.
        if (id.equals("onPageFinished")) {
            final SharedPreferences appsPref = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            final String currentAPP =  appsPref.getString(EVTAVEL_CURRENT_APPID, "");
            if (currentAPP != null)
            {
                Log.e("EVTAVEL", currentAPP);
            }

            String js;
            if (!TextUtils.isEmpty(currentAPP)) {
                final String pageUrl = (String) data;
                // String.matches needs the whole URL to fit: any text, "page_", any text, then any
                // single character followed by "html" at the very end. ".../page_4.html"
                // qualifies, while ".../index.html" and ".../page_4.html?x=1" do not.
                boolean isPageTransition = pageUrl.matches(".*(page_).*(.html)");
                if (isPageTransition) {
                    // The "javascript:" prefix makes appView.loadUrl run the script in the loaded
                    // page rather than navigate.
                    js = "javascript:" + linkOverride();

                } else {
                    // The flag is read and then reset to "false" whatever its value, so the
                    // notification script runs once for each time the flag is set to "true".
                    boolean showAlert = appsPref.getString(EVTAVEL_TRIGGER_ALERT, "false").equals("true");
                    final SharedPreferences.Editor editor = appsPref.edit();
                    editor.putString(EVTAVEL_TRIGGER_ALERT, "false");
                    editor.apply();
                    if (showAlert) {
                        js = "javascript:" + readNotificationFile();
                    } else {
                        // finish any pending native page transition
                        js = "javascript:" + "document.addEventListener('deviceready',function(){window.plugins.nativepagetransitions.executePendingTransition(function(){},function(){});});";
                    }
                }
            } else {
                // finish any pending native page transition
                js = "javascript:" + "document.addEventListener('deviceready',function(){window.plugins.nativepagetransitions.executePendingTransition(function(){},function(){});});";
            }

            // In this layout computation, if the view is 2000 px tall and the visible frame spans
            // 1200 px, defVisibleHeight is 800. With the keyboard shown, the layout height becomes
            // 1200. The listener added on an earlier page is dropped first.
            KeyboardUtils.removeAllKeyboardToggleListeners();
            KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener()
            {
                @Override
                public void onToggleSoftKeyboard(boolean isVisible)
                {
                    Log.d("keyboard", "keyboard visible: "+isVisible);
                    Rect r = new Rect();

                    appView.getView().getWindowVisibleDisplayFrame(r);

                    int defVisibleHeight = appView.getView().getHeight() - (r.bottom - r.top);
                    int layoutHeight = 0;

                    // With the keyboard hidden, the view is laid out to the full root view height.
                    if (!isVisible) {
                        layoutHeight = appView.getView().getRootView().getHeight();
                    } else {
                        layoutHeight = appView.getView().getHeight() - defVisibleHeight;
                    }

                    appView.getView().layout(0, 0, appView.getView().getRootView().getWidth(), layoutHeight);
                }
            });
            // Runs on every onPageFinished, whichever branch built the script.
            appView.loadUrl(js);

            LOG.d("CordovaTest", "id = " + id + "data = " + data);
        }

        // Checked separately from the page-finished branch, and it ends the activity.
        if ("exit".equals(id)) {
            finish();
        }
        return null;
    }

    public void copyCoreFiles() {
        // Copies the "www" assets into the EvtavelDataDir folder, the same directory
        // EvtavelRoutingPlugin builds its paths from.
        EvtavelHelper.copyAssetFolder(this.getAssets(), "www",  this.getFilesDir().getPath() + "/"  + EVTAVEL_LOCAL_DIRECTORY);
    }

    /**
     * Reads the bundled script line by line and appends the lines without separators, so the
     * script arrives as one line. If the asset cannot be opened, it returns "" and the injected
     * text is just "javascript:".
     */
    public String readNotificationFile() {

        StringBuilder buf = new StringBuilder();
        BufferedReader reader;
        String line;
        try {
            InputStream script = getAssets().open("www/update_notifications.js");
            reader = new BufferedReader(new InputStreamReader(script));

            while ((line = reader.readLine()) != null) {

                buf.append(line);
            }
            reader.close();
        } catch (IOException ioException) {
            Log.e("ERROR file not found", "no update_notifications file");
        }
        if (buf.length() > 0) {
            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * Same reading approach as readNotificationFile, applied to www/link_override.js.
     */
    public String linkOverride() {
        StringBuilder buf = new StringBuilder();
        BufferedReader reader;
        String line;
        try {
            InputStream script = getAssets().open("www/link_override.js");
            reader = new BufferedReader(new InputStreamReader(script));

            while ((line = reader.readLine()) != null) {

                buf.append(line);
            }
            reader.close();
        } catch (IOException ioException) {
            Log.e("ERROR file not found", "no update_notifications file");
        }
        if (buf.length() > 0) {
            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * Parses www/default.js as JSON and stores the string form of its "user" member. If the text
     * is not valid JSON or has no "user" key, a JSONException leaves the preference unchanged.
     */
    public void setupUserDetails(SharedPreferences appsPref) {
        String data = loadJSONFromAsset("default");

        try {
            JSONObject obj = new JSONObject(data);
            final SharedPreferences.Editor editor = appsPref.edit();
            editor.putString(EVTAVEL_USER_DETAILS, obj.get("user").toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static SystemWebViewEngine getEngine() {
        return engine;
    }

    public void setApplicationMode(String applicationMode) {
        this.applicationMode = applicationMode;
    }

    /**
     * Opens www/<filename>.js, sizes the buffer from available() and fills it with one read call,
     * decoding the bytes as UTF-8. Returns null on IOException.
     */
    public String loadJSONFromAsset(String filename) {
        try {
            InputStream is = getAssets().open("www/"+filename+".js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    // <editor-fold desc="Getters and Setters">
    public void setWipCommandsProcessingFlag(boolean wipCommandsProcessingFlag) {
        this.wipCommandsProcessingFlag = wipCommandsProcessingFlag;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public String getApplicationMode() {
        return applicationMode;
    }

    public JSONObject getDefaultJS() {
        return defaultJS;
    }

    public void setDefaultJS(JSONObject defaultJS) {
        this.defaultJS = defaultJS;
    }

    /**
     * For example, 600 dp returns DEVICE_PHONE and 800 dp returns DEVICE_TABLET.
     */
    public DeviceClassification getDeviceClassification(float actualDeviceWidthInDp) {
        DeviceClassification classification = DeviceClassification.DEVICE_PHONE;

        if (actualDeviceWidthInDp >= MINIMUM_TABLET_WIDTH_DP) {
            classification = DeviceClassification.DEVICE_TABLET;
        }

        return classification;
    }

    public HashMap<String, String> getStoredData() {
        return storedData;
    }

    public void setStoredData(HashMap<String, String> storedData) {
        this.storedData = storedData;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setMainHandler(Handler mainHandler) {
        MainActivity.mainHandler = mainHandler;
    }
    // </editor-fold>

    private static HashMap<String, String> read(Context context) {
        // Same directory and file name as write, so this reads back what write last stored.
        String storageDir = context.getFilesDir().getAbsolutePath() + File.separator + "serlization";
        File storedFile;
        String filename = "StoredData.srl";
        storedFile = new File(storageDir + File.separator + filename);
        HashMap<String, String> data = null;
        try (FileInputStream fileIn = new FileInputStream(storedFile);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            // The result is cast to a String map, so write must be given such a map for onResume
            // to restore it.
            data = (HashMap<String, String>) in.readObject();
        } catch (StreamCorruptedException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        // Null after any of the caught failures, including a missing file on first run.
        return data;
    }

    public static void write(Context context, Object obj) {
        String storageDir = context.getFilesDir().getAbsolutePath() + File.separator + "serlization";
        String fileName = "StoredData.srl";
        File outputDir = new File(storageDir);
        // Creates the "serlization" directory on first use, because the FileOutputStream below
        // cannot create missing parents.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        ObjectOutput out;
        try {
            // Opening the stream replaces any earlier file, so each call keeps only the latest
            // object. Failures are only printed.
            out = new ObjectOutputStream(new FileOutputStream(storageDir + File.separator + fileName));
            out.writeObject(obj);
            out.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
