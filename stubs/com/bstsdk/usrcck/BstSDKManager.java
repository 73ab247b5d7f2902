// Stand-in for the channel SDK's manager (the sign-in and billing SDK can't be had here). It keeps
// what it was last given; whoever plays the SDK's side answers through the kept callback. Only the
// pay window answers by itself: it closes unpaid.
package com.bstsdk.usrcck;

import android.app.Activity;
import android.util.Log;

import com.bstsdk.usrcck.model.GameRoleData;
import com.bstsdk.usrcck.model.OrderInfo;
import com.bstsdk.usrcck.units.GCallback;

public class BstSDKManager {
    private static final String TAG = "BstSDKManager";
    private static final BstSDKManager INSTANCE = new BstSDKManager();

    public Activity activity;
    public GCallback callback;
    public int loginShown;
    public int accountChanges;
    public GameRoleData role;
    public OrderInfo order;
    public String timestamp;
    public String sign;

    public static BstSDKManager getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void init(Activity activity, GCallback callback) {
        this.activity = activity;
        this.callback = callback;
        Log.i(TAG, "init");
    }

    public void SdkShowLogin() {
        loginShown++;
        Log.i(TAG, "SdkShowLogin");
    }

    public void SdkChangeAccount() {
        accountChanges++;
        Log.i(TAG, "SdkChangeAccount");
    }

    public void SdkUploadGameRoleInfo(GameRoleData role) {
        this.role = role;
        Log.i(TAG, "SdkUploadGameRoleInfo " + role.getEventName());
    }

    public void SdkShowRecharge(GameRoleData role, OrderInfo order, String timestamp, String sign) {
        this.role = role;
        this.order = order;
        this.timestamp = timestamp;
        this.sign = sign;
        Log.i(TAG, "SdkShowRecharge " + order.getCpOrderID() + " unpaid");
        callback.close_sdk_rechargewindow();
    }
}
