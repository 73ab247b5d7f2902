/*
 * Checks how AdnDeviceManager keeps device identifiers in SharedPreferences and how OAIDCrypto
 * protects them. sp opens the same file the manager uses (SP_NAME), so tests can both seed stored
 * values and inspect what the manager wrote. clearCache drops in-memory copies, so the next getter
 * has to read storage again. key() derives the key from the package name, and the manager's stored
 * values are expected to decrypt with it.
 */
package com.tapsdk.tapad.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cocos.game.TestSupport;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdnDeviceManagerTest {
    /**
     * A valid EID is the prefix followed by 32 lowercase hex digits. The same digits in uppercase
     * are refused below.
     */
    private static final String EID = "eid_0123456789abcdef0123456789abcdef";

    private Application app;
    private SharedPreferences sp;
    private AdnDeviceManager manager;

    @Before
    public void setUp() {
        // Clearing the statics keeps any manager or cached values from an earlier test out of
        // getInstance.
        TestSupport.clearStatics(AdnDeviceManager.class, null);
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences(AdnDeviceManager.SP_NAME, Context.MODE_PRIVATE);
        manager = AdnDeviceManager.getInstance(app);
    }

    private String key() {
        return OAIDCrypto.deriveKey(app.getPackageName());
    }

    @Test
    public void didAndAndroidIdAreSavedAndReadBackAfterClearCache() {
        manager.saveAdnDid("did-1");
        manager.saveAndroidId("aid-1");
        // After clearCache, the values must come back from storage rather than from memory.
        manager.clearCache();

        assertEquals("did-1", manager.getAdnDid());
        assertEquals("aid-1", manager.getAndroidId());
    }

    @Test
    public void serialIsStoredEncryptedAndUnknownIsSkipped() {
        manager.saveSerial("SER-42");
        // UNKNOWN must be ignored rather than overwrite SER-42.
        manager.saveSerial("UNKNOWN");
        manager.clearCache();

        String stored = sp.getString("deviceInfo_serial_encrypted", "");
        // The stored form is non-empty and does not hold the serial in plain text, yet it still
        // reads back as SER-42.
        assertFalse(stored.isEmpty() || stored.contains("SER-42"));
        assertEquals("SER-42", manager.getSerial());
    }

    @Test
    public void validEidIsStoredEncryptedAsFormat1AndInvalidIsRefused() {
        // Uppercase hex is refused outright, so nothing at all is written under the key.
        manager.saveEid("eid_0123456789ABCDEF0123456789ABCDEF");
        assertFalse(sp.contains(AdnDeviceManager.KEY_EID));

        manager.saveEid(EID);
        manager.clearCache();

        assertNotEquals(EID, sp.getString(AdnDeviceManager.KEY_EID, ""));
        assertEquals(1, sp.getInt(AdnDeviceManager.KEY_EID_FORMAT, 0));
        assertEquals(EID, manager.getEid());
    }

    @Test
    public void untaggedPlainAndCiphertextEidAreUpgradedToFormat1() {
        String cipher = OAIDCrypto.encrypt(EID, key());
        for (String untagged : new String[] {EID, cipher}) {
            // commit writes synchronously, so the manager sees each seeded value. Removing the
            // format key leaves the value untagged.
            sp.edit().putString(AdnDeviceManager.KEY_EID, untagged).remove(AdnDeviceManager.KEY_EID_FORMAT).commit();
            manager.clearCache();

            assertEquals(EID, manager.getEid());
            assertEquals(1, sp.getInt(AdnDeviceManager.KEY_EID_FORMAT, 0));
            // After a single read the stored value is ciphertext that decrypts to EID, whichever
            // form was seeded.
            assertEquals(EID, OAIDCrypto.decrypt(sp.getString(AdnDeviceManager.KEY_EID, ""), key()));
        }
    }

    @Test
    public void legacyEidIsTakenOverAndTheLegacyStoreDeleted() {
        // Only the legacy store is seeded; the manager's own file starts empty.
        app.getSharedPreferences("ionia_security", Context.MODE_PRIVATE).edit().putString("eid", EID).commit();

        assertEquals(EID, manager.getEid());
        assertEquals(1, sp.getInt(AdnDeviceManager.KEY_EID_FORMAT, 0));
        // The legacy key is deleted once it has been moved. The read after clearCache below proves
        // the copy now lives in the manager's own store.
        assertFalse(app.getSharedPreferences("ionia_security", Context.MODE_PRIVATE).contains("eid"));
        manager.clearCache();
        assertEquals(EID, manager.getEid());
    }

    @Test
    public void unknownFormatTagClearsTheStoredEid() {
        // A valid ciphertext is stored with tag 7, a format the manager does not know.
        sp.edit().putString(AdnDeviceManager.KEY_EID, OAIDCrypto.encrypt(EID, key()))
                .putInt(AdnDeviceManager.KEY_EID_FORMAT, 7).commit();

        // An unknown tag gives an empty string and removes both keys.
        assertEquals("", manager.getEid());
        assertFalse(sp.contains(AdnDeviceManager.KEY_EID) || sp.contains(AdnDeviceManager.KEY_EID_FORMAT));
    }

    @Test
    public void cryptoRefusesOtherKeysPlainAndDamagedTextAndMissingKey() {
        String cipher = OAIDCrypto.encrypt(EID, key());
        int mid = cipher.length() / 2;
        // The middle character is replaced by A, or by B when it already is A, so the text is
        // certainly changed.
        String damaged = cipher.substring(0, mid) + (cipher.charAt(mid) == 'A' ? 'B' : 'A') + cipher.substring(mid + 1);

        assertEquals(EID, OAIDCrypto.decrypt(cipher, key()));
        // decrypt gives null, not garbage or an exception, for a wrong key, for plain text and for
        // damaged text. encrypt gives null when there is no key.
        assertNull(OAIDCrypto.decrypt(cipher, OAIDCrypto.deriveKey("com.other.app")));
        assertNull(OAIDCrypto.decrypt(EID, key()));
        assertNull(OAIDCrypto.decrypt(damaged, key()));
        assertNull(OAIDCrypto.encrypt(EID, null));
    }
}
