/*
 * Checks that FinstallIdManager makes its install id and first-install time once and reads both
 * back from storage. Its statics are cleared first so that getInstance starts fresh. clearCache
 * then forces the second reads to come from storage rather than from memory.
 */
package com.tapsdk.tapad.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FinstallIdManagerTest {
    @Test
    public void idIsMadeOnceAndKeptAcrossClearCacheWithItsInstallTime() {
        TestSupport.clearStatics(FinstallIdManager.class, null);
        FinstallIdManager manager = FinstallIdManager.getInstance(RuntimeEnvironment.getApplication());
        // This timestamp is taken before the first get, so the install time can be bounded on both
        // sides.
        long before = System.currentTimeMillis();

        String id = manager.getFinstallId();
        long time = manager.getFirstInstallTime();
        manager.clearCache();

        // The round trip through UUID returns the same text only for the canonical lowercase form
        // with dashes.
        assertEquals(id, UUID.fromString(id).toString());
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals(id, manager.getFinstallId());
        assertEquals(time, manager.getFirstInstallTime());
    }
}
