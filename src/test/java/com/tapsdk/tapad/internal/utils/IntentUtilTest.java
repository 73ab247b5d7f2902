/*
 * Tests IntentUtil, which turns downloaded APK files into content URIs and builds the intents that
 * install a package or open an installed app. Files are written into the Robolectric application's
 * directories. URIs are expected under the package name followed by a fixed provider suffix, with
 * files mapped to the external_files path.
 */
package com.tapsdk.tapad.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String authority = app.getPackageName() + ".com.tds.ad.fileprovider";

    /**
     * Each file holds three bytes, so describeFile can be checked for length=3.
     */
    private static File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void fileInExternalFilesDirGivesTheProvidersUriWhichOpens() throws IOException {
        File apk = write(app.getExternalFilesDir(null), "game.apk");

        Uri uri = IntentUtil.getInstallFileUri(app, apk);

        // The external files dir maps to the external_files segment followed by the file name, and
        // canOpenUri confirms that the URI resolves.
        assertEquals("content://" + authority + "/external_files/game.apk", uri.toString());
        assertTrue(IntentUtil.canOpenUri(app, uri));
    }

    @Test
    public void fileOutsideTheProviderGivesTheExternalFilesFallback() throws IOException {
        File apk = write(app.getFilesDir(), "inner.apk");

        Uri uri = IntentUtil.getInstallFileUri(app, apk);

        // A file in the internal files dir still gets an external_files URI, with its whole
        // absolute path appended.
        assertEquals("content://" + authority + "/external_files" + apk.getAbsolutePath(), uri.toString());
    }

    @Test
    public void installIntentCarriesTheArchiveTypeAndReadGrant() {
        Uri uri = Uri.parse("content://" + authority + "/external_files/game.apk");

        Intent intent = IntentUtil.getInstallTaskIntent(uri);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The flag is checked as a single bit, so other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void nullOrEmptyArgumentsThrowAndAMissingAppHasNoOpenIntent() {
        assertThrows(IllegalArgumentException.class, () -> IntentUtil.getInstallTaskIntent(null));
        assertThrows(IllegalArgumentException.class, () -> IntentUtil.getOpenAppTaskIntent(app, null));
        assertThrows(IllegalArgumentException.class, () -> IntentUtil.getOpenAppTaskIntent(app, ""));
        // Null or empty names throw, but a package that is not installed gives null rather than an
        // exception.
        assertNull(IntentUtil.getOpenAppTaskIntent(app, "com.not.installed"));
    }

    @Test
    public void describeFileReportsExistenceAndLength() throws IOException {
        File apk = write(app.getFilesDir(), "described.apk");

        String description = IntentUtil.describeFile(apk);

        // The description is passed as the failure message, so a failed check shows what was
        // reported.
        assertTrue(description, description.contains("exists=true") && description.contains("length=3"));
    }
}
