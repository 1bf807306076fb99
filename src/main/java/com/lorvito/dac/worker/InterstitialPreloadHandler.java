/*
 * Keeps a cache of interstitial video ads in shared preferences, valid for one day, and downloads
 * their thumbnails into the video directory. Code 9 refreshes only when the cache is stale or
 * empty. Code 10 first removes the cached list and stamps the current time, so the same refresh
 * then always fetches. The raw response is stored with a new timestamp whenever it parses into at
 * least one ad.
 */
package com.lorvito.dac.worker;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.model.AdModel;
import com.lorvito.dac.core.AdUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class InterstitialPreloadHandler extends Handler {

    public InterstitialPreloadHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 9: {
                preloadThumbs(3);
                break;
            }
            case 10: {
                if (AdUtils.isInitialized()) {
                    SharedPreferences.Editor editor = AdUtils.getPrefs().edit();
                    editor.remove("Interstitial-videos");
                    editor.putLong("Interstitial-video-timestamp", System.currentTimeMillis());
                    editor.commit();
                }

                preloadThumbs(3);
                break;
            }
        }
    }

    private void preloadThumbs(int need) {
        try {
            if (!AdUtils.isInitialized()) {
                return;
            }

            SharedPreferences prefs = AdUtils.getPrefs();
            long lastTimeStamp = prefs.getLong("Interstitial-video-timestamp", 0);
            // The cached list is reused while it is less than one day old
            boolean useCache = false;
            // abs also counts a future timestamp as fresh. For example, a stamp 2 hours ahead
            // gives a difference of -2h, whose abs of 2h is within the 24h day.
            if (Math.abs(System.currentTimeMillis() - lastTimeStamp) <= DateUtils.DAY_IN_MILLIS) {
                String data = prefs.getString("Interstitial-videos", null);
                if (!AdUtil.isEmpty(data)) {
                    useCache = true;
                }
            }
            if (useCache) {
                return;
            }

            String url = "https://promo.adserver.example/promotions/video";
            String res = AdUtil.postJsonForResponse(url, AdUtil.buildAdRequest(3));
            List<AdModel> list = AdUtil.parseAds(res);
            for (AdModel ad : list) {
                if (ad == null || !ad.isValid()) {
                    continue;
                }

                String thumbUrl = ad.getThumbUrl();
                if (AdUtil.isEmpty(thumbUrl)) {
                    continue;
                }

                // The file name is the text after the last slash, so a URL ending in /img/a.png
                // gives a.png.
                String thumbName = AdUtil.substringAfterLast(thumbUrl, "/");
                String path = AdUtils.getVideoDirectory();
                // Names that would resolve outside the video directory, such as ones containing
                // '..' or a separator, are skipped before anything is written.
                if (!isDirectChild(path, thumbName)) {
                    Log.w("Interstitial", "Skipped thumb with invalid name [" + thumbName + "] ... ");
                    continue;
                }
                // An existing file is not fetched again. A failed download only logs, and the loop
                // moves on to the next ad.
                if (!AdUtil.fileExists(path + thumbName)
                        && !AdUtil.downloadFile(path, thumbName, thumbUrl)) {
                    Log.w("Interstitial", "Failed to pre load thumb [" + thumbName + "] ... ");
                }
            }

            // The response is cached even when every thumbnail was skipped or failed, as long as
            // it parsed into at least one ad.
            if (list.size() > 0) {
                boolean saved = false;
                if (!AdUtil.isEmpty(res)) {
                    SharedPreferences.Editor editor = AdUtils.getPrefs().edit();
                    editor.putString("Interstitial-videos", res);
                    editor.putLong("Interstitial-video-timestamp", System.currentTimeMillis());
                    saved = editor.commit();
                }
                if (!saved) {
                    Log.w("Interstitial", "Failed to save interstitial video info ... ");
                }
            }
        } catch (Exception e) {
            Log.e("Interstitial", "Failed to pre load thumbs ... ", e);
        }
    }

    /**
     * Canonicalizes both paths, which resolves '.', '..' and symlinks, and accepts the name only
     * if its parent is exactly the directory. For example, dir /v with name ../x gives /x, whose
     * parent / is not /v. A null or empty dir means the current directory, and an IOException
     * counts as rejection.
     */
    private static boolean isDirectChild(String dir, String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        try {
            File base = new File(dir == null || dir.length() == 0 ? "." : dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }
}
