package com.lorvito.dac.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.display.AdRequestOptions;

import java.io.File;

/**
 * Process-wide SDK state that AdUtil.init hands over: the app's values, the preferences, the
 * config the server sent, the two cache directories, the network state, the device facts sent in
 * requests and the screen metrics.
 */
public final class AdUtils {
    private static Context           context       = null;
    private static volatile boolean  initialized   = false;
    private static String            appToken      = null;
    private static String            bundleId      = null;
    private static String            currencyName  = null;
    private static SharedPreferences prefs         = null;
    private static volatile AdRequestOptions config = new AdRequestOptions();
    private static String            videoDir      = null;
    private static String            resourceDir   = null;
    private static volatile boolean  networkAvailable = false;
    private static volatile String   connection    = null;
    private static String            androidId     = null;
    private static String            imei          = null;
    private static String            macAddress    = null;
    private static String            advertiserId  = null;
    private static boolean           optedOut      = false;
    private static int               screenWidth   = 0;
    private static int               screenHeight  = 0;
    private static float             density       = 1.0f;
    private static int               statusBarHeight = 0;
    private static boolean           tablet        = false;

    private AdUtils() {
    }

    /**
     * Keeps the values, reads the device and the network, then starts the background work: the
     * config fetch (message 1) and the preloads that follow it. placementId names the reward
     * currency that the video wall shows.
     */
    public static void init(final Activity activity, final String appToken, final String bundleId, final String placementId) {
        context = activity.getApplicationContext();
        AdUtils.appToken = appToken;
        AdUtils.bundleId = bundleId;
        currencyName = placementId;
        prefs = context.getSharedPreferences("lorvito_dac", Context.MODE_PRIVATE);
        videoDir = makeDir("dac_videos");
        resourceDir = makeDir("dac_resources");
        initDisplay(activity);
        readDeviceIds();
        refreshNetworkState(activity);
        initialized = true;
        AdUtil.getDispatcher().sendStartEvent();
    }

    // a cache sub-directory, ending with a separator as callers append file names
    private static String makeDir(final String name) {
        final File dir = new File(context.getCacheDir(), name);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("Core", "Failed to create cache directory [" + dir + "] ... ");
        }
        return dir.getAbsolutePath() + File.separator;
    }

    private static void readDeviceIds() {
        final ContentResolver resolver = context.getContentResolver();
        androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        advertiserId = Settings.Secure.getString(resolver, "advertising_id");
        optedOut = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0;
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (final Exception e) {
            // refused without READ_PHONE_STATE, and always on Android 10 and later
            imei = null;
        }
        try {
            macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (final Exception e) {
            macAddress = null;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static String getCurrencyName() {
        return currencyName;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static AdRequestOptions getConfig() {
        return config;
    }

    public static void saveConfig(final AdRequestOptions options) {
        config = options;
    }

    /**
     * Cached videos and the wall's thumbs.
     */
    public static String getVideoDirectory() {
        return videoDir;
    }

    /**
     * Cached templates and the CDN's art.
     */
    public static String getResourceDir() {
        return resourceDir;
    }

    /**
     * Refreshes the network state; ConnectivityReceiver calls it on every change. A null activity
     * reads it through the context kept by init.
     */
    public static void refreshNetworkState(final Activity activity) {
        final Context ctx = (activity != null) ? activity : context;
        if (ctx == null) {
            return;
        }
        final NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        networkAvailable = (info != null) && info.isConnected();
        connection = ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)) ? "wifi" : "mobile";
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * "wifi" or "mobile", matched against the config's network policy.
     */
    public static String getConnection() {
        return connection;
    }

    public static String getOs() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getDeviceResolution() {
        return screenWidth + "x" + screenHeight;
    }

    public static String getDeviceType() {
        return tablet ? "tablet" : "phone";
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getImei() {
        return imei;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static String getAdvertiserId() {
        return advertiserId;
    }

    /**
     * The user limited ad tracking in the system's advertising settings.
     */
    public static boolean isOptedOut() {
        return optedOut;
    }

    public static void initDisplay(final Activity activity) {
        final Resources res = activity.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        final int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = (statusBarId > 0) ? res.getDimensionPixelSize(statusBarId) : 0;
        tablet = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getDensity() {
        return density;
    }

    /**
     * The screen height less the status bar.
     */
    public static int getContentHeight() {
        return screenHeight - statusBarHeight;
    }

    public static int dpToPx(final int dp) {
        return Math.round(dp * density);
    }

    public static boolean isTablet() {
        return tablet;
    }

    /**
     * InterstitialActivity scales its wall (480 dp tall in portrait, 335 dp in landscape) by the
     * screen width over 360 dp. True where the content area is shorter than the wall at that
     * scale, so the wall has to shrink.
     */
    public static boolean shouldShrinkLayout() {
        final int wallHeightDp = (screenHeight >= screenWidth) ? 480 : 335;
        return getContentHeight() < (wallHeightDp * screenWidth / 360.0f);
    }
}
