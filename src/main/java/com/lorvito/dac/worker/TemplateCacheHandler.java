/*
 * On code 11, once initialized, downloads the interstitial template for the stored config's
 * template id into the resource directory, unless that file already exists, making up to three
 * attempts.
 */
package com.lorvito.dac.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorvito.dac.AdUtil;
import com.lorvito.dac.core.AdUtils;

public final class TemplateCacheHandler extends Handler {

    public TemplateCacheHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 11: {
                if (!AdUtils.isInitialized()) {
                    return;
                }

                int templateId = AdUtils.getConfig().getTemplateId();
                String path = AdUtils.getResourceDir();
                String fileName = AdUtil.getTemplateFileName(templateId, true);
                String name = path + fileName;
                // Presence alone counts as cached, so an existing file is never replaced here.
                if (AdUtil.fileExists(name)) {
                    return;
                }

                String url = AdUtil.getTemplateUrl(templateId, true);
                // After three failures only the warnings remain. A later code 11 message tries
                // again.
                for (int i = 0; i < 3; i++) {
                    if (AdUtil.downloadFile(path, fileName, url)) {
                        break;
                    }

                    Log.w("Resource", "Try to cache interstitial template for " + (i + 1) + " times ... ");
                }
                break;
            }
        }
    }
}
