/*
 * Bridges a Cocos game script to a TapTap rewarded-video ad. showReward saves the request JSON
 * and, on the UI thread, either starts the Dirichlet SDK on first use or plays the ad at once. The
 * outcome goes back to JavaScript as window.tapAdOnReward(1) or (0). The state is held in static
 * fields: initializing and showing reject overlapping requests, and finished lets only the first
 * outcome of a request reach the script. attach must run first, because every step needs the host
 * activity.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;

/** TapTap 激励广告通道。 */
public class TapAdChannel {
    private static final String TAG = "TapAdChannel";

    /**
     * Host activity set by attach. It supplies the UI thread, the application context for the SDK
     * and the parent for the ad view, and stays null until attach runs.
     */
    private static Activity activity;
    /**
     * Created once, in onInitSuccess, and bound to the activity attached at that moment;
     * playPending treats null as a failed request.
     */
    private static DirichletAdNative adNative;

    /**
     * inited persists across requests, so only the first request pays for init; initializing and
     * showing make showReward drop any request that overlaps one still in progress, with only a
     * log line.
     */
    private static boolean inited;
    private static boolean initializing;
    private static boolean showing;
    /**
     * Set by the first finishOnUi of a request and cleared by showReward, so any later outcome for
     * the same request is ignored.
     */
    private static boolean finished;
    /**
     * rewarded and closed let onRewardVerify and onAdClose, which may arrive in either order,
     * agree on one result.
     */
    private static boolean rewarded;
    private static boolean closed;
    /**
     * Request JSON kept here so it can still be played when init completes asynchronously.
     */
    private static String pendingJson = "";

    /**
     * Must run before showReward; only the reference is stored, so the ad native created at init
     * stays tied to whichever activity was attached then.
     */
    public static void attach(Activity act) {
        activity = act;
    }

    /** @param json {"userId":"","adType":""} */
    public static void showReward(final String json) {
        // With no activity there is no UI thread or context for the SDK, so the request is failed
        // before any state is touched.
        if (activity == null) {
            finish(false);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The busy check runs on the UI thread, the same thread where init callbacks and
                // finishOnUi change these flags, so a request made while another is in flight is
                // dropped.
                if (showing || initializing) {
                    Log.w(TAG, "reward busy");
                    return;
                }
                // The per-request flags must be reset before anything can call finish; left set,
                // finished from the last request would swallow this request's result.
                finished = false;
                rewarded = false;
                closed = false;
                // Null becomes an empty string; parsing that fails in playPending, and the ad is
                // then requested with an empty userId and adType.
                pendingJson = json == null ? "" : json;
                // The first request goes through init, whose success callback calls playPending
                // with the same pendingJson.
                if (inited) {
                    playPending();
                } else {
                    startInit();
                }
            }
        });
    }

    /**
     * Builds the SDK config and starts init; the result arrives through InitListener, and both
     * callbacks repost to the UI thread before changing any shared flag. Init is called only when
     * a showReward finds inited false.
     */
    private static void startInit() {
        initializing = true;
        // Logs whether the native library and the bundled SDK assets can be found, so an init
        // failure can be traced in the log.
        probeAssets();

        // The custom controller allows only the Android ID and the OAID; it refuses location,
        // phone state, MAC address, Wi-Fi state, SSID, BSSID and writes to external storage.
        DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(TapAdConf.MEDIA_ID)
                .withMediaName(TapAdConf.MEDIA_NAME)
                .withMediaKey(TapAdConf.MEDIA_KEY)
                .withGameChannel(TapAdConf.GAME_CHANNEL)
                .withTapClientId(TapAdConf.TAP_CLIENT_ID)
                .enableDebug(true)
                .withCustomController(new DirichletAdCustomController() {
                    @Override
                    public boolean alist() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseBssid() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return true;
                    }

                    @Override
                    public boolean isCanUsePhoneMacAddress() {
                        return false;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseSsid() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return false;
                    }
                })
                .build();

        try {
            DirichletSdk.init(activity.getApplicationContext(), config, new DirichletSdk.InitListener() {
                @Override
                public void onInitSuccess() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "init success");
                            inited = true;
                            initializing = false;
                            // Created here and not in attach, because the SDK must be initialised
                            // before DirichletAdManager can provide it.
                            adNative = DirichletAdManager.get().createAdNative(activity);
                            playPending();
                        }
                    });
                }

                @Override
                public void onInitFail(final int code, final String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "init fail " + code + " " + message);
                            // Logs internal runtime fields to help explain why init failed.
                            logRuntimeState();
                            // With inited still false, the next showReward tries init again from
                            // the start.
                            inited = false;
                            initializing = false;
                            finish(false);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous throw from init, including a linkage error from a missing native part,
            // ends the request as not rewarded and does not crash the caller.
            Log.e(TAG, "init", t);
            logRuntimeState();
            initializing = false;
            finish(false);
        }
    }

    /**
     * Parses the saved request and asks the SDK to load and show a rewarded video. showing stays
     * true until finishOnUi clears it, so the busy check covers the whole time the ad is on
     * screen.
     */
    private static void playPending() {
        if (activity == null || adNative == null) {
            finish(false);
            return;
        }
        showing = true;

        // These defaults are kept when the JSON is empty or malformed, so a bad payload still
        // shows an ad, with an empty user id and type.
        String userId = "";
        String adType = "";
        try {
            JSONObject o = new JSONObject(pendingJson);
            userId = o.optString("userId", "");
            adType = o.optString("adType", "");
        } catch (Throwable t) {
            Log.e(TAG, "parse reward json", t);
        }

        // adType is sent as extra1. The reward name and an amount of 1 are fixed for every
        // request.
        DirichletAdRequest request = new DirichletAdRequest.Builder()
                .withSpaceId(TapAdConf.REWARD_SPACE_ID)
                .withUserId(userId)
                .withExtra1(adType)
                .withRewardName("奖励")
                .withRewardAmount(1)
                .build();

        try {
            adNative.showRewardVideoAutoAd(request, activity, new DirichletAdNative.RewardVideoAutoAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "reward show");
                }

                @Override
                public void onAdClick() {
                }

                // Closing does not finish at once: it waits 300 ms on the UI thread so that an
                // onRewardVerify arriving just after the close can still set rewarded. A verify
                // that comes later than that cannot change the result, because finished is already
                // set.
                @Override
                public void onAdClose() {
                    closed = true;
                    Activity a = activity;
                    // If the activity has gone, there is no view to delay on, so the current
                    // rewarded value is reported immediately.
                    if (a == null) {
                        finish(rewarded);
                        return;
                    }
                    a.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish(rewarded);
                        }
                    }, 300);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "reward error " + code + " " + message);
                    finish(false);
                }

                // A failed verification leaves rewarded as it is. Finishing from here happens only
                // after the ad has closed, so the result is never reported while the ad is still
                // on screen.
                @Override
                public void onRewardVerify(boolean success, int amount, String errorMsg, int rewardType, String params) {
                    Log.i(TAG, "reward verify " + success + " " + rewardType + " " + params);
                    if (success) {
                        rewarded = true;
                    }
                    if (closed) {
                        finish(rewarded);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "show reward", t);
            finish(false);
        }
    }

    /**
     * Moves to the UI thread so that finished and showing change on the same thread as
     * showReward's busy check. Without an activity it runs inline.
     */
    private static void finish(final boolean reward) {
        final Activity a = activity;
        if (a == null) {
            finishOnUi(reward);
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishOnUi(reward);
            }
        });
    }

    /**
     * Clears the busy flags so the next showReward is accepted, then queues the script on the
     * Cocos game thread, where evalString runs. For example, reward true yields
     * window.tapAdOnReward(1).
     */
    private static void finishOnUi(boolean reward) {
        if (finished) {
            return;
        }
        finished = true;
        showing = false;
        initializing = false;
        // The guard on window.tapAdOnReward keeps the eval from throwing in JS when the game has
        // not registered a handler.
        final String script = "if(window.tapAdOnReward){window.tapAdOnReward("
                + (reward ? 1 : 0) + ");}";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CocosJavascriptJavaBridge.evalString(script);
                } catch (Throwable t) {
                    Log.e(TAG, "callJs", t);
                }
            }
        });
    }

    /**
     * Used for diagnostics only: it loads the SDK's native library and opens three bundled files,
     * logging each result. Failures are logged and never stop init.
     */
    private static void probeAssets() {
        Context app = activity.getApplicationContext();
        try {
            System.loadLibrary("dirichlet");
            Log.i(TAG, "libdirichlet loaded");
        } catch (Throwable t) {
            Log.e(TAG, "libdirichlet", t);
        }
        openAsset(app, "dirichlet/bundles/core.drch");
        openAsset(app, "dirichlet/security/ionia_dex_v1.dat");
        openAsset(app, "dirichlet_ad_sdk_config.json");
    }

    /**
     * Opens the asset and closes it straight away, only to test whether it exists.
     */
    private static void openAsset(Context app, String name) {
        InputStream is = null;
        try {
            is = app.getAssets().open(name);
            Log.i(TAG, "asset ok " + name);
        } catch (Throwable t) {
            Log.e(TAG, "asset missing " + name, t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Obtains the runtime singleton through reflection and logs a fixed list of its private fields
     * by name. A field that cannot be read appears as name=?, and any wider failure is logged as a
     * single error.
     */
    private static void logRuntimeState() {
        try {
            // Reading a static field forces the runtime class to initialise.
            int flag = DirichletRuntime.a;
            Class<?> c = DirichletRuntime.class;
            Object runtime = c.getMethod("getInstance").invoke(null);
            StringBuilder sb = new StringBuilder();
            String[] fields = {
                    "mInitialized",
                    "mNativePtr",
                    "mInstalled",
                    "mSecurityHostInitialized",
                    "mAssetRuntimeInitialized",
                    "mEagerBundlesInstalled"
            };
            for (String name : fields) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    sb.append(name).append('=').append(f.get(runtime)).append(' ');
                } catch (Throwable t) {
                    sb.append(name).append("=? ");
                }
            }
            Log.e(TAG, "runtime " + sb);
        } catch (Throwable t) {
            Log.e(TAG, "runtime", t);
        }
    }
}
