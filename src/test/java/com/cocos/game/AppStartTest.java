/*
 * Starts the app the way Android would under Robolectric and checks the order and hand-offs: the
 * manifest's application class logs before the activity does, the activity reaches BstSDKManager,
 * and the ad SDK gets the application context once a reward is requested.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bstsdk.usrcck.BstSDKManager;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

/** The start as Android runs it: GameApp from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchCreatesGameAppThenHandsTheActivityToBothChannels() {
        // The fakes keep static state across tests, so it is reset before building.
        TestSupport.reset();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApp);
        List<String> tags = ShadowLog.getLogs().stream().map(l -> l.tag).collect(Collectors.toList());
        int app = tags.indexOf("BstApp");
        // The first BstApp log must exist and come before the first CocosActivity log.
        assertTrue(app >= 0 && app < tags.indexOf("CocosActivity"));
        assertSame(activity, BstSDKManager.getInstance().activity);
        // The first script the page receives is the init trace, wrapped in a guard so that a
        // missing window function is skipped.
        assertEquals("if(window.bstOnTrace){window.bstOnTrace('渠道登录：Java init 开始');}",
                CocosJavascriptJavaBridge.scripts.get(0));

        // Idles the main looper so any posted work has run before the context is checked.
        TapAdChannel.showReward("{}");
        ShadowLooper.idleMainLooper();
        assertSame(activity.getApplicationContext(), DirichletSdk.context);
    }
}
