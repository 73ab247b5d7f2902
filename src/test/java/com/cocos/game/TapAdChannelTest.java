/*
 * Plays the ad SDK's side against TapAdChannel: setUp attaches a fresh activity, show() requests a
 * reward and fires init success through DirichletSdk.listener, and the returned listener lets a
 * test fire ad events. Each request should end in exactly one tapAdOnReward script, 1 for a
 * verified reward and 0 otherwise.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** TapAdChannel.showReward as the game's scripts call it, with the test playing the ad SDK's side. */
@RunWith(RobolectricTestRunner.class)
public class TapAdChannelTest {
    private static final String REWARD = "if(window.tapAdOnReward){window.tapAdOnReward(1);}";
    private static final String NO_REWARD = "if(window.tapAdOnReward){window.tapAdOnReward(0);}";

    private final List<String> scripts = CocosJavascriptJavaBridge.scripts;
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Attaching the activity gives TapAdChannel its context; clearing the scripts hides
        // anything sent during setup.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        scripts.clear();
    }

    /** Shows a reward ad through a successful init and gives the ad object's listener. */
    private DirichletAdNative.RewardVideoAutoAdListener show(String json) {
        TapAdChannel.showReward(json);
        DirichletSdk.listener.onInitSuccess();
        // adNative is the ad object the channel created, and its listener is what the channel
        // registered for this show.
        return DirichletAdManager.get().adNative.listener;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void rewardAfterVerifyThenClose() {
        DirichletAdNative.RewardVideoAutoAdListener ad = show("{\"userId\":\"u1\",\"adType\":\"chest\"}");

        DirichletAdConfig config = DirichletSdk.config;
        // The SDK gets the application context, not the activity.
        assertSame(activity.getApplicationContext(), DirichletSdk.context);
        assertEquals(TapAdConf.MEDIA_ID, config.mediaId);
        assertEquals(TapAdConf.MEDIA_NAME, config.mediaName);
        assertEquals(TapAdConf.MEDIA_KEY, config.mediaKey);
        assertEquals(TapAdConf.GAME_CHANNEL, config.gameChannel);
        assertEquals(TapAdConf.TAP_CLIENT_ID, config.tapClientId);
        DirichletAdCustomController c = config.customController;
        // Only Android ID and OAID are allowed; every other device data source is refused.
        assertTrue(c.isCanUseAndroidId() && c.isCanUseOaid());
        assertFalse(c.alist() || c.isCanUseBssid() || c.isCanUseLocation() || c.isCanUsePhoneMacAddress()
                || c.isCanUsePhoneState() || c.isCanUseSsid() || c.isCanUseWifiState() || c.isCanUseWriteExternal());

        DirichletAdRequest request = DirichletAdManager.get().adNative.request;
        assertEquals(TapAdConf.REWARD_SPACE_ID, request.spaceId);
        assertEquals("u1", request.userId);
        // adType from the JSON travels as extra1; the reward name and amount are fixed.
        assertEquals("chest", request.extra1);
        assertEquals("奖励", request.rewardName);
        assertEquals(1, request.rewardAmount);

        // Verify followed by close sends nothing at once; the reward arrives 300 ms after close.
        ad.onRewardVerify(true, 1, "", 0, "");
        ad.onAdClose();
        assertTrue(scripts.isEmpty());
        idle(300);
        assertEquals(List.of(REWARD), scripts);
    }

    @Test
    public void closeThenVerifyRewardsOnce() {
        DirichletAdNative.RewardVideoAutoAdListener ad = show("{}");
        // Verify after close reports at once, and the close delay adds nothing more, so one reward
        // per ad.
        ad.onAdClose();
        ad.onRewardVerify(true, 1, "", 0, "");
        assertEquals(List.of(REWARD), scripts);
        idle(300);
        assertEquals(List.of(REWARD), scripts);
    }

    @Test
    public void noRewardOnCloseWithoutVerifyAndOnError() {
        DirichletAdNative.RewardVideoAutoAdListener ad = show("{}");
        // Without a verified reward the 0 arrives exactly 300 ms after close: nothing at 299 ms,
        // sent at 300.
        ad.onRewardVerify(false, 0, "fail", 0, "");
        ad.onAdClose();
        idle(299);
        assertTrue(scripts.isEmpty());
        idle(1);
        assertEquals(List.of(NO_REWARD), scripts);

        ad = show("{}");
        // An error reports 0 at once, with no delay.
        ad.onError(5, "no fill");
        assertEquals(List.of(NO_REWARD, NO_REWARD), scripts);
    }

    @Test
    public void initFailureRetriesAndBusyRequestsAreDropped() {
        TapAdChannel.showReward("{}");
        // A second request while init is pending is dropped: one init, and a single 0 when it
        // fails.
        TapAdChannel.showReward("{}");
        assertEquals(1, DirichletSdk.inits);
        DirichletSdk.listener.onInitFail(1, "boom");
        assertEquals(List.of(NO_REWARD), scripts);

        // After a failed init the next request initialises again.
        DirichletAdNative.RewardVideoAutoAdListener ad = show("{}");
        assertEquals(2, DirichletSdk.inits);
        DirichletAdNative adNative = DirichletAdManager.get().adNative;
        // A request while an ad is showing is dropped without a second show.
        TapAdChannel.showReward("{}");
        assertEquals(1, adNative.shows);
        ad.onError(1, "");

        // Once the error ends that ad, the next request reuses the initialised SDK and the same ad
        // object and carries the new userId.
        TapAdChannel.showReward("{\"userId\":\"u2\"}");
        assertEquals(2, DirichletSdk.inits);
        assertEquals(1, DirichletAdManager.get().created);
        assertEquals(2, adNative.shows);
        assertEquals("u2", adNative.request.userId);
    }

    @Test
    public void noActivityOrBadJson() {
        // Unparseable JSON still shows the ad, with an empty userId and extra1.
        show("not json");
        DirichletAdRequest request = DirichletAdManager.get().adNative.request;
        assertEquals("", request.userId);
        assertEquals("", request.extra1);

        TestSupport.reset();
        // After the reset no activity is attached, so the request reports 0 at once without
        // starting init.
        TapAdChannel.showReward("{}");
        assertEquals(List.of(NO_REWARD), scripts);
        assertEquals(0, DirichletSdk.inits);
    }
}
