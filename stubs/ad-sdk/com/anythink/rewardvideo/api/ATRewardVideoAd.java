/*
 * Stand-in for the ad SDK's rewarded video (no registry serves the SDK): no network is asked.
 * load() reports the ad loaded, and show() plays it through (play start, play end, reward,
 * close), each callback on the main thread as the SDK delivers them. See README.md.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;

import java.util.HashMap;
import java.util.Map;

public class ATRewardVideoAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ATAdInfo adInfo;
    private final Map<String, Object> localExtra = new HashMap<>();
    private ATRewardVideoListener listener;
    private boolean loading = false;
    private boolean ready = false;

    public ATRewardVideoAd(Context context, String placementId) {
        adInfo = new ATAdInfo(placementId);
    }

    public void setLocalExtra(Map<String, Object> extra) {
        localExtra.putAll(extra);
    }

    public void setAdListener(ATRewardVideoListener adListener) {
        listener = adListener;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready, ready ? adInfo : null);
    }

    public void load() {
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            ready = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        mainHandler.post(() -> {
            listener.onRewardedVideoAdPlayStart(adInfo);
            listener.onRewardedVideoAdPlayEnd(adInfo);
            listener.onReward(adInfo);
            listener.onRewardedVideoAdClosed(adInfo);
        });
    }
}
