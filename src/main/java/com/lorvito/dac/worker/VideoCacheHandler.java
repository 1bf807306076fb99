/*
 * Maintains a cache of downloaded video ads. Preferences hold a comma-separated list of file names
 * under "videos" and one JSON entry per video under "Info-" plus its name, while the files
 * themselves sit in the video directory. Codes 6 and 8 both preload, which fetches only when
 * initialized, when the connection matches the configured network, and when fewer than two videos
 * are listed. Code 7 removes one named video from the list, together with its info entry and its
 * file.
 */
package com.lorvito.dac.worker;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.ad.display.VideoAdInfo;
import com.lorvito.dac.ad.model.AdModel;
import com.lorvito.dac.core.AdUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public final class VideoCacheHandler extends Handler {

    public VideoCacheHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 6: {
                preloadVideos(1);
                break;
            }
            case 7: {
                if (msg.obj == null || !(msg.obj instanceof String)) {
                    return;
                }

                // Drops the given video from the cached list and deletes its file
                String videoName = (String) msg.obj;
                String videoList = AdUtils.getPrefs().getString("videos", null);
                if (videoList != null) {
                    StringBuilder sb = new StringBuilder();
                    // Every matching entry is skipped, so duplicates all go. For example, "a,b,a"
                    // minus "a" builds "b,", and trimming the comma gives "b".
                    String[] list = videoList.split(",");
                    for (String i : list) {
                        if (videoName.equals(i)) {
                            continue;
                        }
                        sb.append(i);
                        sb.append(",");
                    }
                    String str = sb.toString();
                    if (str.endsWith(",")) {
                        str = str.substring(0, str.length() - 1);
                    }
                    // An unchanged string means the name was not listed, so neither preferences
                    // nor files are touched.
                    if (!str.equals(videoList)) {
                        SharedPreferences.Editor editor = AdUtils.getPrefs().edit();
                        editor.putString("videos", str);
                        editor.remove("Info-" + videoName);
                        editor.commit();

                        String videoDir = AdUtils.getVideoDirectory();
                        // The file is deleted only when the name stays directly inside the video
                        // directory. If delete fails, deletion is requested again at VM exit.
                        if (isDirectChild(videoDir, videoName)) {
                            String videoPath = videoDir + videoName;
                            File videoFile = new File(videoPath);
                            if (!videoFile.delete()) {
                                videoFile.deleteOnExit();
                            }
                        }
                    }
                }

                break;
            }
            case 8: {
                preloadVideos(1);
                break;
            }
        }
    }

    private void preloadVideos(int need) {
        try {
            if (!AdUtils.isInitialized()
                    || !AdUtil.matchesNetworkType(AdUtils.getConfig().getNetwork(), AdUtils.getConnection())) {
                return;
            }

            String videos = AdUtils.getPrefs().getString("videos", null);
            int existCount = 0;
            if (!AdUtil.isEmpty(videos)) {
                // split drops trailing empty strings, so "a,b," counts as 2, which already reaches
                // the cap.
                existCount = videos.split(",").length;
            }
            if (existCount >= 2) {
                return;
            }

            String url = "https://promo.adserver.example/promotions/video";
            String res = AdUtil.postJsonForResponse(url, AdUtil.buildAdRequest(1));
            List<AdModel> list = AdUtil.parseAds(res);
            for (AdModel ad : list) {
                if (ad == null || !ad.isValid()) {
                    continue;
                }

                boolean need2Download = true;
                String videoUrl = ad.getVideoUrl();
                String videoName = AdUtil.substringAfterLast(videoUrl, "/");
                if (!AdUtil.isEmpty(videoName)) {
                    // The list is reread for each ad because saveVideoInfo may have appended to it
                    // during this loop, so the same file in one response is not downloaded twice.
                    videos = AdUtils.getPrefs().getString("videos", null);
                    if (!AdUtil.isEmpty(videos)) {
                        String[] strArr = videos.split(",");
                        for (String str : strArr) {
                            if (videoName.equals(str)) {
                                need2Download = false;
                                break;
                            }
                        }
                    }
                }

                // The cap is checked only once before the fetch, so one response can add several
                // videos.
                if (!need2Download) {
                    continue;
                }

                String videoDir = AdUtils.getVideoDirectory();
                // A URL with nothing after its last slash gives an empty name, which also fails
                // this check.
                if (!isDirectChild(videoDir, videoName)) {
                    Log.e("Transfer", "Skipped video with invalid name from [" + ad.getVideoUrl() + "] ... ");
                    continue;
                }
                boolean saved = false;
                // Info is saved only after a download succeeds. If the save then fails, the file
                // stays on disk but unlisted.
                if (AdUtil.downloadFile(videoDir, videoName, videoUrl)) {
                    VideoAdInfo info = new VideoAdInfo();
                    info.setName(videoName);
                    info.setPath(videoDir + videoName);
                    saved = saveVideoInfo(info.copyFrom(ad));
                }
                if (!saved) {
                    Log.e("Transfer", "Failed to cache video from [" + ad.getVideoUrl() + "] ... ");
                }
            }
        } catch (Exception e) {
            Log.e("Transfer", "Failed to pre load video ... ", e);
        }
    }

    /**
     * Accepts the name only when its canonical parent is the canonical directory. A null or empty
     * name, or an IOException, gives false.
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

    /**
     * Writes the info JSON and appends the name to the list in a single commit and returns
     * commit's result. A null JSON or any exception returns false with nothing written.
     */
    private static boolean saveVideoInfo(VideoAdInfo info) {
        try {
            JSONObject json = info.toJson();
            if (json == null) {
                return false;
            }

            String videos = AdUtils.getPrefs().getString("videos", null);
            SharedPreferences.Editor editor = AdUtils.getPrefs().edit();
            editor.putString("Info-" + info.getName(), json.toString());
            if (AdUtil.isEmpty(videos)) {
                editor.putString("videos", info.getName());
            } else {
                editor.putString("videos", videos + "," + info.getName());
            }

            return editor.commit();
        } catch (Exception e) {
            Log.e("Transfer", "Failed to save video info ... ", e);
            return false;
        }
    }
}
