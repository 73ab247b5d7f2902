/*
 * Drives BstChannel's static entry points and checks what reaches the page: each callback into the
 * game is a guarded JavaScript call recorded in CocosJavascriptJavaBridge.scripts. SDK events are
 * fired by calling the GCallback that the channel registered on the fake BstSDKManager. Static
 * state outlives a test, so each starts from TestSupport.reset().
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.bstsdk.usrcck.BstSDKManager;
import com.bstsdk.usrcck.units.BaseTools;
import com.bstsdk.usrcck.units.BstConfig;
import com.bstsdk.usrcck.units.BstLog;
import com.bstsdk.usrcck.units.GCallback;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** BstChannel as the game's scripts call it, with the test playing the channel SDK's side. */
@RunWith(RobolectricTestRunner.class)
public class BstChannelTest {
    /**
     * The bridge's shared list, so assertions see every script the channel sent.
     */
    private final List<String> scripts = CocosJavascriptJavaBridge.scripts;
    private final BstSDKManager sdk = BstSDKManager.getInstance();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Starting the activity runs BstChannel.init, which registers the callback; clearing the
     * scripts drops the init traces so last() sees only what the test causes.
     */
    private GCallback start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        scripts.clear();
        return sdk.callback;
    }

    /**
     * Throws when nothing was sent, so tests call it only after an action that sends a script.
     */
    private String last() {
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Builds the guarded form the channel sends: js("bstOnLogout", "''") gives
     * if(window.bstOnLogout){window.bstOnLogout('');}.
     */
    private static String js(String fn, String args) {
        return "if(window." + fn + "){window." + fn + "(" + args + ");}";
    }

    @Test
    public void gameAppEnablesBstLogOnlyWhenDebuggable() {
        GameApp app = (GameApp) RuntimeEnvironment.getApplication();
        // Forced off first, so the later true can only come from onCreate seeing the debuggable
        // flag.
        BstLog.enabled = false;
        // The flag is flipped on the live ApplicationInfo and onCreate is rerun, with no new
        // application built.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertFalse(BstLog.enabled);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertTrue(BstLog.enabled);
    }

    @Test
    public void loginQueuedUntilInitThenSucceeds() {
        GCallback cb = start();
        BstChannel.showLogin();
        // Before sdk_init_success the login is queued: a trace is sent and the SDK's login is not
        // shown.
        assertEquals(js("bstOnTrace", "'渠道登录：初始化未完成，先排队'"), last());
        assertEquals(0, sdk.loginShown);
        // Init success runs the queued login, so loginShown reaches 1 without another showLogin.
        cb.sdk_init_success();
        assertEquals(1, sdk.loginShown);
        cb.sdk_login_success("u1");
        assertEquals(js("bstOnLoginSuccess", "'u1'"), last());
        // Once initialised, showLogin goes straight to the SDK.
        BstChannel.showLogin();
        assertEquals(2, sdk.loginShown);
    }

    @Test
    public void loginFailures() {
        // No activity has been started in this test yet, so the channel fails at once with code
        // -1.
        BstChannel.showLogin();
        assertEquals(js("bstOnLoginFail", "-1,'SDK未初始化'"), last());

        GCallback cb = start();
        BstChannel.showLogin();
        // Idling to 1 ms short of 15 seconds sends nothing, and the last millisecond fires the
        // timeout, so the limit is exactly 15,000 ms from showLogin.
        ShadowLooper.idleMainLooper(14_999, TimeUnit.MILLISECONDS);
        assertFalse(last().contains("bstOnLoginFail"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(js("bstOnLoginFail", "-1,'SDK初始化超时'"), last());

        BstChannel.showLogin();
        // An init failure fails the pending login, and later showLogin calls fail at once the same
        // way without showing the SDK login.
        cb.sdk_init_fail();
        assertEquals(js("bstOnLoginFail", "-1,'SDK初始化失败'"), last());
        BstChannel.showLogin();
        assertEquals(js("bstOnLoginFail", "-1,'SDK初始化失败'"), last());
        assertEquals(0, sdk.loginShown);

        // Escaping example: the message it's a\b followed by a newline arrives as 'it\'s a\\b',
        // with the quote escaped, the backslash doubled and the newline dropped.
        cb.sdk_login_fail(7, "it's a\\b\n");
        assertEquals(js("bstOnLoginFail", "7,'it\\'s a\\\\b'"), last());
    }

    @Test
    public void accountEvents() {
        GCallback cb = start();
        cb.sdk_login_success("u1");
        // Logout and relogin each send their event with an empty string argument, and the fake
        // records one account change after both.
        cb.sdk_logout();
        assertEquals(js("bstOnLogout", "''"), last());
        cb.relogin();
        assertEquals(js("bstOnRelogin", "''"), last());
        assertEquals(1, sdk.accountChanges);
        // exit_app finishes the activity and then calls System.exit, so it is not run here.
    }

    @Test
    public void payIsRefusedBeforeLoginAndOnBadJson() {
        // Each refusal uses code -1: no activity gives the not-initialised message, no login gives
        // the login-required one, and unparseable JSON after login gives the launch failure.
        BstChannel.pay("{}");
        assertEquals(js("bstOnPayFail", "-1,'SDK未初始化'"), last());
        GCallback cb = start();
        BstChannel.pay("{}");
        assertEquals(js("bstOnPayFail", "-1,'请先登录'"), last());
        cb.sdk_login_success("u1");
        BstChannel.pay("not json");
        assertEquals(js("bstOnPayFail", "-1,'拉起支付失败'"), last());
        // Logout clears the logged-in state, so pay is refused again.
        cb.sdk_logout();
        BstChannel.pay("{}");
        assertEquals(js("bstOnPayFail", "-1,'请先登录'"), last());
        // None of the refused calls passed an order to the SDK.
        assertEquals(null, sdk.order);
    }

    @Test
    public void paySignsTheOrderAndReportsResults() {
        GCallback cb = start();
        cb.sdk_login_success("u1");
        // amount is sent in cents: 6.48 becomes 648, and 1 becomes 100 further down.
        BstChannel.pay("{\"cpOrder\":\"c9\",\"amount\":6.48,\"count\":2,\"goodsId\":\"g1\",\"roleId\":\"r1\"}");
        assertEquals("c9", sdk.order.getCpOrderID());
        assertEquals(2, sdk.order.getCount());
        assertEquals("g1", sdk.order.getGoodsID());
        assertEquals("r1", sdk.role.getRoleId());
        // A pay call also reports the role with event name 4.
        assertEquals("4", sdk.role.getEventName());
        // The sign is BaseTools.md5 over amount, app_id, cporder, timestamp and uid in
        // alphabetical order, joined with & and followed directly by PAY_KEY; the timestamp is
        // read back from the fake.
        assertEquals(BaseTools.md5("amount=648&app_id=" + BstConf.APP_ID + "&cporder=c9&timestamp="
                + sdk.timestamp + "&uid=u1" + BstConf.PAY_KEY), sdk.sign);
        assertEquals(js("bstOnPayCancel", "''"), last());

        // A non-empty BstConfig.APP_ID replaces BstConf.APP_ID in the sign; the finally restores
        // the empty value so other tests keep the default.
        BstConfig.APP_ID = "cfg";
        try {
            BstChannel.pay("{\"cpOrder\":\"c9\",\"amount\":1}");
            assertEquals(BaseTools.md5("amount=100&app_id=cfg&cporder=c9&timestamp=" + sdk.timestamp
                    + "&uid=u1" + BstConf.PAY_KEY), sdk.sign);
        } finally {
            BstConfig.APP_ID = "";
        }

        // Recharge results pass straight through: the order id on success, the code and message on
        // failure.
        cb.sdk_recharge_success("c9");
        assertEquals(js("bstOnPaySuccess", "'c9'"), last());
        cb.sdk_recharge_fail(3, "no");
        assertEquals(js("bstOnPayFail", "3,'no'"), last());
    }

    @Test
    public void uploadRoleMapsEventNames() {
        start();
        // Two names can share a code, and an unknown event maps to 0 instead of failing.
        String[][] cases = {{"create", "2"}, {"online", "1"}, {"enter", "1"}, {"level_up", "3"},
                {"levelup", "3"}, {"offline", "5"}, {"other", "0"}};
        for (String[] c : cases) {
            BstChannel.uploadRole("{\"event\":\"" + c[0] + "\",\"roleId\":\"r2\",\"roleLevel\":\"9\"}");
            // The event name is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], sdk.role.getEventName());
        }
        assertEquals("r2", sdk.role.getRoleId());
        assertEquals("9", sdk.role.getRoleLevel());
        // The server id is 1 even though the JSON gives none.
        assertEquals("1", sdk.role.getServerId());
    }
}
