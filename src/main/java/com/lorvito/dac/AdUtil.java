/*
 * Static helpers for the ad code. They hold the shared activity, connectivity receiver, ad
 * listener and message dispatcher that init and the register calls set up. They also provide
 * blocking HTTP calls (reachability check, text and bitmap fetch, JSON posts, file download), JSON
 * parsing of ads and config, ad request building and config mode checks. init must run before any
 * method that uses the dispatcher, and destroy releases the dispatcher and clears the shared
 * state. The HTTP helpers catch I/O errors, log them and return false or null instead of throwing.
 */
package com.lorvito.dac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorvito.dac.ad.display.AdRequestOptions;
import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.ad.o.LorvitoAdListener;
import com.lorvito.dac.ad.model.AdModel;
import com.lorvito.dac.core.AdUtils;
import com.lorvito.dac.worker.ConnectivityReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {
    private static Activity        currentActivity   = null;
    /**
     * Set only by registerConnectivityReceiver. When non-null it is registered on currentActivity,
     * and releaseActivity or destroy unregister it from there.
     */
    private static BroadcastReceiver connectivityReceiver = null;
    /**
     * Null until setAdListener runs, and cleared again by clearAdListener and destroy, so callers
     * of getAdListener must handle null.
     */
    private static LorvitoAdListener     adListener      = null;
    /**
     * Each init call creates a fresh dispatcher, and it is null before the first one. destroy
     * releases it but keeps the reference, so later posts through it are dropped silently.
     */
    private static MessageDispatcher     dispatcher = null;

    public static LorvitoAdListener getAdListener() {
        return adListener;
    }

    public static void clearAdListener() {
        adListener = null;
    }

    public static void setAdListener(final LorvitoAdListener listener) {
        adListener = listener;
    }

    public static MessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void init(final Activity parent, final String appToken, final String bundleId, final String placementId) {
        try{
            // The activity and dispatcher are stored before AdUtils.init runs. If that call
            // throws, the exception is only logged and both stay set even though core setup
            // failed.
            currentActivity = parent;
            // Creating the dispatcher starts its five handler threads immediately.
            dispatcher = new MessageDispatcher();
            AdUtils.init(currentActivity, appToken, bundleId, placementId);
        } catch (final Exception e) {
            Log.e("Core", "Failed to initialize Acme Context ... ", e);
        }
    }

    /**
     * Returns true only when the first cached video's info loads and its file still exists on
     * disk. Otherwise it asks the dispatcher for a transfer as a side effect, which is a no-op
     * when video mode is off, and returns false. init must have run, because dispatcher is used
     * without a null check.
     */
    public static boolean checkCachedVideo() {
        final VideoAdInfo info = getCachedVideo();
        if ((info != null) && fileExists(info.getPath())) {
            return true;
        } else {
            dispatcher.requestTransfer();
            return false;
        }
    }

    public static void releaseActivity() {
        // Unregisters only when both an activity and a receiver are set, then clears both. Unlike
        // destroy, it leaves the dispatcher and listener as they are.
        if ((currentActivity != null) && (connectivityReceiver != null)) {
            currentActivity.unregisterReceiver(connectivityReceiver);
        }
        connectivityReceiver = null;
        currentActivity = null;
    }

    public static void registerConnectivityReceiver(final Activity activity) {
        // A null activity is ignored and leaves the current state untouched. Otherwise the given
        // activity becomes current and the receiver is registered on it for the connectivity
        // change broadcast.
        if (activity != null) {
            currentActivity = activity;
            connectivityReceiver = new ConnectivityReceiver();
            currentActivity.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    public static void destroy() {
        // Unlike releaseActivity, errors from unregistering are swallowed here, for example when
        // the receiver is no longer registered. dispatcher.release below needs a prior init, since
        // a null dispatcher would throw.
        if (connectivityReceiver != null) {
            try {
                currentActivity.unregisterReceiver(connectivityReceiver);
            } catch (final Exception ignored) {
            }
            connectivityReceiver = null;
        }
        dispatcher.release();
        currentActivity = null;
        adListener = null;
    }



    /**
     * Sends a GET with a 3 s connect and 5 s read timeout and returns true only for status 200.
     * Any other code, including other 2xx codes, and any I/O error (a malformed URL included)
     * returns false. It blocks the caller, and the finally block disconnects whenever a connection
     * was opened.
     */
    public static boolean isUrlReachable(final String url) {
        HttpURLConnection con = null;
        try {
            final URL remote = new URL(url);
            con = (HttpURLConnection) remote.openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(3000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            if (con.getResponseCode() == 200) {
                return true;
            } else {
                Log.e("HTTP", "Response for [" + url + "] is [code=" + con.getResponseCode() + ", msg=" + con.getResponseMessage() + "] ... ");
                return false;
            }
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to get content from url [" + url + "] ... ", e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }


    /**
     * Uses the same GET setup as isUrlReachable and returns the body on status 200, otherwise
     * null. readLine drops line breaks, so a body of "a\nb" comes back as "ab". The stream is
     * decoded with the platform default charset.
     */
    public static String fetchText(final String url) {
        HttpURLConnection con = null;
        BufferedReader br = null;
        try {
            final URL remote = new URL(url);
            con = (HttpURLConnection) remote.openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(3000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            if (con.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                final StringBuffer sbText = new StringBuffer();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sbText.append(line);
                }
                return sbText.toString();
            } else {
                Log.e("HTTP", "Response for [" + url + "] is [code=" + con.getResponseCode() + ", msg=" + con.getResponseMessage() + "] ... ");
                return null;
            }
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to get content from url [" + url + "] ... ", e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
            closeReader(br);
        }
    }


    /**
     * Posts the JSON's string form as the request body and returns true for status 200 without
     * reading the response. Closing the entity stream lets the client release its connection. Any
     * other status aborts the request and returns false.
     */
    public static boolean postJson(final String url, final JSONObject json) {
        final HttpClient client = new DefaultHttpClient();
        HttpResponse resp = null;
        HttpPost httpPost = null;
        InputStream is = null;
        try {
            final URI remote = URI.create(url);
            httpPost = new HttpPost(remote);
            httpPost.setEntity(new StringEntity(json.toString()));
            resp = client.execute(httpPost);
            final StatusLine status = resp.getStatusLine();
            if (status.getStatusCode() == 200) {
                final HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    is = entity.getContent();
                    closeInputStream(is);
                }
                return true;
            } else {
                Log.e("HTTP", "Response for [" + url + "] is [code=" + status.getStatusCode() + ", msg=" + status.getReasonPhrase() + "] ... ");
                httpPost.abort();
                return false;
            }
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to get content from url [" + url + "] ... ", e);
            return false;
        } finally {
            closeInputStream(is);
        }
    }

    /**
     * Makes the same post as postJson, but with a 3 s connect and 5 s socket timeout, and returns
     * the body decoded as UTF-8 for status 200. An empty body, any other status (after aborting
     * the request) and an I/O error all return null, so callers cannot tell these cases apart from
     * the result.
     */
    public static String postJsonForResponse(final String url, final JSONObject json) {
        final BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        final HttpClient client = new DefaultHttpClient(params);
        HttpResponse resp = null;
        HttpPost httpPost = null;
        try {
            final URI remote = URI.create(url);
            httpPost = new HttpPost(remote);
            httpPost.setEntity(new StringEntity(json.toString()));
            resp = client.execute(httpPost);
            final StatusLine status = resp.getStatusLine();
            if (status.getStatusCode() == 200) {
                final String returnJson = EntityUtils.toString(resp.getEntity(), "UTF-8");
                if (!isEmpty(returnJson)) {
                    return returnJson;
                } else {
                    Log.w("HTTP", "Json returned from [" + url + "] is empty ... ");
                }
            } else {
                Log.e("HTTP", "Response for [" + url + "] is [code=" + status.getStatusCode() + ", msg=" + status.getReasonPhrase() + "] ... ");
                httpPost.abort();
            }
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to get content from url [" + url + "] ... ", e);
        }
        return null;
    }


    /**
     * Creates the target directory if it is missing. Returns false only when the directory still
     * does not exist afterwards or an I/O error occurs. File names are appended to savePath
     * directly, so savePath must end with a path separator for files to land inside that
     * directory.
     */
    public static boolean downloadFile(final String savePath, final String saveFileName, final String url) {
        final File path = new File(savePath);
        if (!path.exists()) {
            path.mkdirs();
            if (!path.exists()) {
                Log.e("HTTP", "Path [" + savePath + "] is not accessable ... ");
                return false;
            }
        }
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection con = null;
        try {
            final URL remote = new URL(url);
            con = (HttpURLConnection) remote.openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(3000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            is = con.getInputStream();
            // download into a temporary "%@%" file first, then rename it to the target name
            final String tempFileName = "%@%" + UUID.randomUUID().toString();
            // The random UUID keeps concurrent downloads from sharing a temporary file. The prefix
            // lets MessageDispatcher.release find leftover temporary files and delete them.
            os = new FileOutputStream(savePath + tempFileName);
            int len = 0;
            final byte[] b = new byte[2048];
            // Copies the body in 2048-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
            final File dl = new File(savePath + tempFileName);
            // A failed rename only logs a warning. The method still returns true, and the data
            // stays under the temporary name.
            if (dl.exists() && !dl.renameTo(new File(savePath + saveFileName))) {
                Log.w("HTTP", "Failed to rename download file to url [" + saveFileName + "] ... ");
            }
            return true;
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to download file from url [" + url + "] ... ", e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
            closeInputStream(is);
            closeOutputStream(os);
        }
    }

    /**
     * Decodes straight from the response stream, and decodeStream returns null for data it cannot
     * decode. Catching Throwable also turns errors raised while decoding, such as
     * OutOfMemoryError, into a logged null result.
     */
    public static Bitmap fetchBitmap(final String url) {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            final URL remote = new URL(url);
            con = (HttpURLConnection) remote.openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(3000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            is = con.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (final IOException e) {
            Log.e("HTTP", "Failed to get image from url [" + url + "] ... ", e);
            return null;
        } catch (final Throwable e) {
            Log.e("HTTP", "Fatal Exception occurred while getting image from url [" + url + "] ... ", e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
            closeInputStream(is);
        }
    }
    /**
     * Null and unparsable input both give 0.0f. For example, "1.5" gives 1.5f and "abc" gives
     * 0.0f, so a result of 0 does not distinguish a real zero from bad input.
     */
    public static float parseFloatSafe(final String pattern) {
        if (pattern == null) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(pattern);
        } catch (final Exception ex) {
            Log.w("Util", "Failed to parse float str [" + pattern + "] ... ");
            return 0.0f;
        }
    }

    /**
     * The close helpers are null-safe and swallow close errors, so finally blocks can call them
     * unconditionally even when the stream was never opened.
     */
    public static void closeReader(final BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
            }
        }
    }

    public static void closeInputStream(final InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (final Exception ignored) {
            }
        }
    }

    public static void closeOutputStream(final OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (final Exception ignored) {
            }
        }
    }

    public static boolean isEmpty(final String s) {
        return (s == null) || (s.length() == 0);
    }

    /**
     * Returns true as soon as one argument is null or empty. With no arguments the loop never runs
     * and the result is false.
     */
    public static boolean anyEmpty(final String... check) {
        for (final String str : check) {
            if (isEmpty(str)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Null or empty paths return false without touching the file system.
     */
    public static boolean fileExists(final String uri) {
        if (isEmpty(uri)) {
            return false;
        }
        final File f = new File(uri);
        return f.exists();
    }

    /**
     * The "videos" preference holds a comma-separated list of ids, and only the first id is used.
     * For "a,b" the info is read from the "Info-a" key and parsed by VideoAdInfo.fromJson. A
     * missing list or info entry returns null. Any exception, including one from preferences that
     * are not set up yet, is logged and also returns null.
     */
    public static VideoAdInfo getCachedVideo() {
        try {
            final String ids = AdUtils.getPrefs().getString("videos", null);
            if (!isEmpty(ids)) {
                final String[] list = ids.split(",");
                final String id = list[0];
                final String json = AdUtils.getPrefs().getString("Info-" + id, null);
                if (!isEmpty(json)) {
                    return new VideoAdInfo().fromJson(json);
                }
            }
        } catch (final Exception e) {
            Log.e("Util", "Failed to get one cahced video information ... ", e);
        }
        return null;
    }


    /**
     * Returns the text that follows the last separator, starting one character past where the
     * separator begins. For example, "dir/sub/v.mp4" with "/" gives "v.mp4" and "dir/" gives "". A
     * null str or a separator that is not found gives null.
     */
    public static String substringAfterLast(final String str, final String separator) {
        if ((str != null) && (str.indexOf(separator) != -1)) {
            return str.substring(str.lastIndexOf(separator) + 1);
        }
        return null;
    }

    /**
     * Ids come from array position, so the third ad becomes "lorvito_ad_id_2" and an ad's id
     * changes if its order changes. Without an "ads" key the list comes back empty. A
     * JSONException partway through keeps the ads already added.
     */
    public static List<AdModel> parseAds(final String json) {
        final List<AdModel> ret = new ArrayList<AdModel>();
        if (!isEmpty(json)) {
            try {
                final JSONObject jsonObj = new JSONObject(json);
                final JSONArray adArray = jsonObj.getJSONArray("ads");
                if (adArray != null) {
                    for (int i = 0, len = adArray.length(); i < len; ++i) {
                        final JSONObject ad = adArray.getJSONObject(i);
                        if ((ad != null)) {
                            final AdModel obj = parseAd(ad);
                            if (obj != null) {
                                obj.setId("lorvito_ad_id_" + i);
                                ret.add(obj);
                            }
                        }
                    }
                }
            } catch (final JSONException ignored) {
                Log.w("Util", "Failed to parse ad from [" + json + "] ... ");
            }
        }
        return ret;
    }

    /**
     * Builds an AdModel from one ad object and never returns null. optString turns a missing key
     * into "" rather than null, so absent text fields become empty strings.
     */
    private static AdModel parseAd(final JSONObject ad) {

        final AdModel dac = new AdModel();
        dac.setType(ad.optString("type"));
        dac.setTitle(ad.optString("title"));
        dac.setDescription(ad.optString("description"));
        dac.setIconUrl(ad.optString("icon_url"));
        dac.setBannerUrl(ad.optString("banner_url"));
        // The portrait banner URL is stored as the model's image URL.
        dac.setImageUrl(ad.optString("portrait_banner_url"));
        dac.setVideoUrl(ad.optString("video_url"));
        dac.setThumbUrl(ad.optString("thumb_url"));
        dac.setEndingPosterUrl(ad.optString("ending_poster_url"));
        dac.setClickUrl(ad.optString("click_url"));
        dac.setCountry(ad.optString("country"));
        dac.setToken(ad.optString("token"));
        dac.setCtaText(ad.optString("cta_text"));
        final int points = ad.optInt("points");
        // Missing, zero or negative points become 1: 0 or -3 give 1, while 5 stays 5.
        dac.setPoints((points > 0) ? points : 1);
        // Only the first beacon whose type is "impression" is used: its url goes into the native
        // icon URL and the loop stops. Non-object entries and other types are skipped.
        final JSONArray beacons = ad.optJSONArray("beacons");
        if (beacons != null) {
            for (int i = 0, len = beacons.length(); i < len; ++i) {
                final JSONObject beacon = beacons.optJSONObject(i);
                if ((beacon != null) && "impression".equals(beacon.optString("type"))) {
                    dac.setNativeIconUrl(beacon.optString("url"));
                    break;
                }
            }
        }
        // Without app_details the two rating fields are left unset. With it, a missing
        // total_ratings becomes 0 through optInt.
        final JSONObject details = ad.optJSONObject("app_details");
        if (details != null) {
            dac.setStoreRating(details.optString("store_rating"));
            dac.setTotalRatings(details.optInt("total_ratings"));
        }
        return dac;
    }

    /**
     * Each missing or non-numeric number becomes 0 through optInt, and a missing connection
     * becomes "". Null, empty or malformed JSON falls back to the no-argument AdRequestOptions.
     */
    public static AdRequestOptions parseConfig(final String cfg) {
        if (!isEmpty(cfg)) {
            try {
                final JSONObject obj = new JSONObject(cfg);
                final String networkPolicy = obj.optString("connection");
                final int updateDelay = obj.optInt("update_delay");
                final int thresholdPercent = obj.optInt("threshold");
                final int adCountLimit = obj.optInt("ad_count_limit");
                final int templateId = obj.optInt("template_id");
                // A missing mode becomes 0, which fails both the bit 0 test in isVideoEnabled and
                // the bit 1 test in isInterstitialEnabled.
                final int adMode = obj.optInt("mode");
                return new AdRequestOptions(networkPolicy, updateDelay, thresholdPercent, adCountLimit, templateId, adMode);
            } catch (final JSONException e) {
                Log.w("Util", "Failed to parse config from [" + cfg + "] ... ", e);
            }
        }
        return new AdRequestOptions();
    }

    /**
     * Collects app and device values from AdUtils into one request object, with count as ad_count.
     * With org.json, putting a null value removes the key, so a getter that returns null leaves
     * its field out of the request.
     */
    public static JSONObject buildAdRequest(final int count) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("app_token", AdUtils.getAppToken());
        json.put("bundle_id", AdUtils.getBundleId());
        json.put("ad_count", count);
        json.put("os", AdUtils.getOs());
        json.put("os_version", AdUtils.getOsVersion());
        json.put("device_model", AdUtils.getDeviceModel());
        json.put("user_agent", AdUtils.getUserAgent());
        json.put("connection", AdUtils.getConnection());
        json.put("device_resolution", AdUtils.getDeviceResolution());
        json.put("device_type", AdUtils.getDeviceType());
        json.put("android_advertiser_id", AdUtils.getAdvertiserId());
        json.put("android_id", AdUtils.getAndroidId());
        json.put("android_imei", AdUtils.getImei());
        json.put("mac_address", AdUtils.getMacAddress());
        return json;
    }

    /**
     * A positive template id picks the numbered file: 3 gives "interstitial_template3.jpg". Zero
     * or a negative id falls back to the portrait or landscape file.
     */
    public static String getTemplateFileName(final int templateId, final boolean isPortrait) {
        if (templateId > 0) {
            return "interstitial_template" + templateId + ".jpg";
        } else {
            return isPortrait ? "portrait_interstitial_template.jpg" : "landscape_interstitial_template.jpg";
        }
    }

    /**
     * Makes the same choice as getTemplateFileName, and each URL ends in exactly the name that
     * method returns for the same arguments. Keep the two methods in step so a download URL and
     * its cached file name agree.
     */
    public static String getTemplateUrl(final int templateId, final boolean isPortrait) {
        if (templateId > 0) {
            return "https://static.example/template/interstitial_template" + templateId + ".jpg";
        } else {
            return isPortrait ? "https://static.example/template/portrait_interstitial_template.jpg" : "https://static.example/template/landscape_interstitial_template.jpg";
        }
    }

    /**
     * Tests bit 0 of the config mode: modes 1 and 3 pass, while 0 and 2 do not.
     */
    public static boolean isVideoEnabled() {
        if ((1 & AdUtils.getConfig().getMode()) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 1 of the config mode. Modes 2 and 3 pass; mode 1 does not.
     */
    public static boolean isInterstitialEnabled() {
        if ((2 & AdUtils.getConfig().getMode()) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Whether the config's network policy ("wifi" or "any") allows the current connection. The
     * comparison ignores case. A policy of "any" matches every non-empty connection, but a
     * connection of "any" only matches the policy "any". Null or empty on either side is no match.
     */
    public static boolean matchesNetworkType(final String policy, final String connection) {
        if (isEmpty(policy) || isEmpty(connection)) {
            return false;
        }
        if (!policy.equalsIgnoreCase(connection)) {
            if (!"any".equalsIgnoreCase(policy)) {
                return false;
            }
        }
        return true;
    }
}
