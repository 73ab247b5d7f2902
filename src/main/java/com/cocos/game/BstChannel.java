/*
 * Bridges the channel SDK singleton to the Cocos JS layer: init registers one GCallback, and every
 * SDK result is pushed back by evaluating a guarded window.bstOn* call on the game thread. All
 * state is static and shared between the callback, the UI-thread runnables and the public entry
 * points. init must run first, because showLogin, pay and uploadRole do nothing useful while
 * activity is null. A login asked for before SDK init finishes is queued and later resolved by
 * init success, init failure or a 15-second timeout. pay also needs a uid from a prior login
 * success, and it uses that uid in the order signature.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.bstsdk.usrcck.BstSDKManager;
import com.bstsdk.usrcck.model.GameRoleData;
import com.bstsdk.usrcck.model.OrderInfo;
import com.bstsdk.usrcck.units.BaseTools;
import com.bstsdk.usrcck.units.BstConfig;
import com.bstsdk.usrcck.units.GCallback;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

/**
 * 渠道层：封装 BstSDKManager，SDK 回调通过 window.bstOn* 转发给 JS。
 */
public class BstChannel {
    private static final String TAG = "BstChannel";

    /**
     * Set only by init. While it is null, showLogin and pay report failure to JS and uploadRole
     * returns silently.
     */
    private static Activity activity;
    /**
     * Holds the token from the last login success. Logout and relogin reset it to empty, and pay
     * refuses to run while it is empty.
     */
    private static String uid = "";
    /**
     * Becomes true only in the init-success callback, which is the sole gate for calling
     * SdkShowLogin directly.
     */
    private static boolean inited = false;
    private static boolean initFailed = false;
    /**
     * Marks a pending login. Init success, init failure or the timeout clears it, whichever comes
     * first, so only one of them ever acts on a given request.
     */
    private static boolean loginRequested = false;

    /**
     * Stores the activity before calling the SDK, so callbacks and later entry points can reach
     * it. The SDK's onCreate is called ahead of its init.
     */
    public static void init(Activity hostActivity) {
        activity = hostActivity;
        trace("渠道登录：Java init 开始");
        BstSDKManager manager = BstSDKManager.getInstance();
        manager.onCreate(hostActivity);
        manager.init(hostActivity, new GCallback() {
            @Override
            public void sdk_init_success() {
                Log.i(TAG, "sdk_init_success");
                inited = true;
                initFailed = false;
                // A login queued by showLogin during init is launched here instead of waiting for
                // JS to ask again.
                if (loginRequested) {
                    loginRequested = false;
                    trace("渠道登录：初始化成功，拉起登录");
                    BstSDKManager.getInstance().SdkShowLogin();
                } else {
                    trace("渠道登录：SDK初始化成功");
                }
            }

            @Override
            public void sdk_init_fail() {
                trace("渠道登录：SDK初始化失败");
                Log.e(TAG, "sdk_init_fail");
                initFailed = true;
                inited = false;
                // Without this, a queued login would only fail after the 15-second timeout, even
                // though init has already failed.
                if (loginRequested) {
                    loginRequested = false;
                    notifyLoginFail(-1, "SDK初始化失败");
                }
            }

            // A null token is stored as an empty string, so pay's emptiness check treats it as not
            // logged in.
            @Override public void sdk_login_success(String token) {
                uid = token == null ? "" : token;
                Log.i(TAG, "sdk_login_success " + uid);
                callJs("bstOnLoginSuccess", uid);
            }
            @Override public void sdk_login_fail(int code, String reason) {
                Log.e(TAG, "sdk_login_fail " + code + " " + reason);
                notifyLoginFail(code, reason);
            }
            @Override public void sdk_logout() { uid = ""; callJs("bstOnLogout", ""); }
            @Override public void sdk_recharge_success(String cpOrder) {
                callJs("bstOnPaySuccess", cpOrder == null ? "" : cpOrder);
            }
            @Override public void sdk_recharge_fail(int code, String reason) {
                callJsCode("bstOnPayFail", code, reason);
            }
            // Finishes the activity and then terminates the whole process.
            @Override public void exit_app() {
                if (activity != null) activity.finish();
                System.exit(0);
            }
            // Clears uid and tells JS before asking the SDK to switch accounts on the UI thread.
            @Override public void relogin() {
                uid = "";
                callJs("bstOnRelogin", "");
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            BstSDKManager.getInstance().SdkChangeAccount();
                        }
                    });
                }
            }
            @Override public void close_sdk_rechargewindow() { callJs("bstOnPayCancel", ""); }
            // These callbacks are ignored and produce nothing for JS.
            @Override public void show_float_view(String json) {}
            @Override public void show_sdk_webview() {}
            @Override public void js_create_order_success_callback(String json) {}
            @Override public void show_sdk_webview_width(int w) {}
            @Override public void hide_sdk_loginwindow() {}
        });
    }

    public static void showLogin() {
        trace("渠道登录：Java showLogin 进入");
        if (activity == null) {
            trace("渠道登录：Activity 为空");
            notifyLoginFail(-1, "SDK未初始化");
            return;
        }
        // The flags are read and the SDK is called on the UI thread, the same thread where the
        // timeout runnable posted below runs.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (initFailed) {
                    trace("渠道登录：初始化已失败，不拉起");
                    notifyLoginFail(-1, "SDK初始化失败");
                    return;
                }
                if (!inited) {
                    // 初始化完成前先记下登录请求，超时未完成则通知失败
                    loginRequested = true;
                    trace("渠道登录：初始化未完成，先排队");
                    // postDelayed on the decor view fires on the UI thread after 15000 ms.
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override public void run() {
                            // Both checks are needed: init success or failure may already have
                            // cleared the request, or init may have completed, in which case no
                            // failure should be sent.
                            if (loginRequested && !inited) {
                                loginRequested = false;
                                trace("渠道登录：初始化超时");
                                notifyLoginFail(-1, "SDK初始化超时");
                            }
                        }
                    }, 15000L);
                    return;
                }
                trace("渠道登录：调用 SdkShowLogin");
                BstSDKManager.getInstance().SdkShowLogin();
            }
        });
    }

    /**
     * Mirrors every progress line to JS through bstOnTrace, so the script side can show the login
     * flow step by step.
     */
    private static void trace(String line) {
        Log.i(TAG, line);
        callJs("bstOnTrace", line);
    }

    private static void notifyLoginFail(int code, String reason) {
        callJsCode("bstOnLoginFail", code, reason);
    }

    /**
     * Takes a JSON order with cpOrder, amount, count, goodsId, goodsName, goodsDesc and extra,
     * plus the role fields read by buildRole. Success, failure and cancel arrive later through the
     * SDK callbacks.
     */
    public static void pay(final String json) {
        if (activity == null) {
            callJsCode("bstOnPayFail", -1, "SDK未初始化");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // The login check runs inside the runnable, so it sees the uid as it stands on
                    // the UI thread.
                    if (uid == null || uid.length() == 0) {
                        callJsCode("bstOnPayFail", -1, "请先登录");
                        return;
                    }
                    JSONObject o = new JSONObject(json);
                    GameRoleData role = buildRole(o);
                    role.setEventName("4");
                    OrderInfo order = new OrderInfo();
                    order.setCpOrderID(o.optString("cpOrder", ""));
                    order.setAmount(o.optDouble("amount", 0));
                    order.setCount(o.optInt("count", 1));
                    order.setGoodsID(o.optString("goodsId", ""));
                    order.setGoodsName(o.optString("goodsName", ""));
                    order.setGoodsDesc(o.optString("goodsDesc", ""));
                    order.setExtrasParams(o.optString("extra", ""));

                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // Uses the SDK's configured app ID when it has one, and falls back to
                    // BstConf.APP_ID when it is null or empty.
                    String appId = BstConfig.APP_ID == null || BstConfig.APP_ID.length() == 0
                        ? BstConf.APP_ID : BstConfig.APP_ID;
                    // Rounding avoids losing a unit to float error: 0.29 * 100 gives
                    // 28.999999999999996, which a plain cast would turn into 28, but rounding
                    // gives 29.
                    int amountCent = (int)Math.round(order.getAmount() * 100);
                    // The MD5 input has its fields in alphabetical key order and the key appended
                    // with no separator, for example
                    // amount=600&app_id=A&cporder=X&timestamp=T&uid=U followed by PAY_KEY. The
                    // same timestamp is passed to SdkShowRecharge.
                    String sign = BaseTools.md5(
                        "amount=" + amountCent
                            + "&app_id=" + appId
                            + "&cporder=" + order.getCpOrderID()
                            + "&timestamp=" + timestamp
                            + "&uid=" + uid
                            + BstConf.PAY_KEY);
                    BstSDKManager.getInstance().SdkShowRecharge(role, order, timestamp, sign);
                } catch (Throwable e) {
                    Log.e(TAG, "pay", e);
                    callJsCode("bstOnPayFail", -1, "拉起支付失败");
                }
            }
        });
    }

    /**
     * Fails silently: a null activity or a bad payload only writes a log entry, and nothing
     * reaches JS.
     */
    public static void uploadRole(final String json) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject o = new JSONObject(json);
                    GameRoleData role = buildRole(o);
                    role.setEventName(mapEvent(o.optString("event", "")));
                    BstSDKManager.getInstance().SdkUploadGameRoleInfo(role);
                } catch (Throwable e) {
                    Log.e(TAG, "uploadRole", e);
                }
            }
        });
    }

    /**
     * Missing fields get defaults: server and level become "1", numeric fields become "0", and
     * names become empty. Gender and profession are always empty, and the friend list is always
     * "[]".
     */
    private static GameRoleData buildRole(JSONObject o) {
        GameRoleData r = new GameRoleData();
        r.setServerId(o.optString("serverId", "1"));
        r.setServerName(o.optString("serverName", ""));
        r.setRoleId(o.optString("roleId", ""));
        r.setRoleName(o.optString("roleName", ""));
        r.setRoleLevel(o.optString("roleLevel", "1"));
        r.setRoleBalance(o.optString("balance", "0"));
        r.setVipLevel(o.optString("vip", "0"));
        r.setRolePower(o.optString("power", "0"));
        r.setRoleGender("");
        r.setPartyRoleId(o.optString("partyId", "0"));
        r.setPartyName(o.optString("partyName", ""));
        r.setProfessionId("");
        r.setProfession("");
        r.setFriendList("[]");
        return r;
    }

    /**
     * Accepts alternative spellings for the same event. Anything unrecognised, including an empty
     * string, maps to "0".
     */
    private static String mapEvent(String e) {
        if ("create".equals(e)) return "2";
        if ("online".equals(e) || "enter".equals(e)) return "1";
        if ("level_up".equals(e) || "levelup".equals(e)) return "3";
        if ("offline".equals(e)) return "5";
        return "0";
    }

    /**
     * The window guard makes the call a no-op when JS has not defined the handler. Evaluation
     * errors are logged and never thrown back to the caller.
     */
    private static void callJs(String fn, String arg) {
        final String script = "if(window." + fn + "){window." + fn + "('" + escape(arg) + "');}";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CocosJavascriptJavaBridge.evalString(script);
                } catch (Throwable e) {
                    Log.e(TAG, "callJs", e);
                }
            }
        });
    }

    /**
     * The code is inserted as a bare number literal, while the reason is quoted like the argument
     * in callJs.
     */
    private static void callJsCode(String fn, int code, String arg) {
        final String script = "if(window." + fn + "){window." + fn + "(" + code + ",'"
            + escape(arg) + "');}";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CocosJavascriptJavaBridge.evalString(script);
                } catch (Throwable e) {
                    Log.e(TAG, "callJsCode", e);
                }
            }
        });
    }

    /**
     * Makes text fit inside a single-quoted JS literal: backslashes are doubled, quotes are
     * escaped and line breaks are removed. For example, it's becomes it\'s, and a null value
     * becomes empty.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "")
            .replace("\r", "");
    }
}
