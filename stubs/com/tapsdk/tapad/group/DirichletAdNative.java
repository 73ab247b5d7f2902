// Stand-in for the rewarded-ad SDK's ad object (the ad SDK can't be had here). It keeps the last
// request, activity and listener; whoever plays the SDK's side answers through the kept listener.
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.util.Log;

public class DirichletAdNative {
    public DirichletAdRequest request;
    public Activity activity;
    public RewardVideoAutoAdListener listener;
    public int shows;

    public interface RewardVideoAutoAdListener {
        void onAdShow();
        void onAdClick();
        void onAdClose();
        void onError(int code, String message);
        void onRewardVerify(boolean success, int amount, String errorMsg, int rewardType, String params);
    }

    public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity,
                                      RewardVideoAutoAdListener listener) {
        this.request = request;
        this.activity = activity;
        this.listener = listener;
        shows++;
        Log.i("DirichletAdNative", "showRewardVideoAutoAd " + request.spaceId);
    }
}
