/*
 * Handles images already on disk: run reads the whole file into one array and passes it with the
 * source URL to QYImageView2.decodeBytes, or reports failure code 0 when reading fails.
 */
package com.norvabex.sspsdk.component.imageview2;

import com.norvabex.sspsdk.internal.SspLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Reads an image file on a background thread and hands its bytes to the view's decoder. */
final class FileLoadTask implements Runnable {
    private final QYImageView2 view;
    private final String sourceUrl;
    private final File file;
    private final String path;

    FileLoadTask(QYImageView2 view, String sourceUrl, File file, String path) {
        this.view = view;
        this.sourceUrl = sourceUrl;
        this.file = file;
        this.path = path;
    }

    @Override
    public void run() {
        byte[] data;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully either fills the array sized from the file's length or throws if the file
            // ends early.
            data = new byte[(int) file.length()];
            in.readFully(data);
        } catch (Throwable e) {
            SspLog.error("ssp_ImageView2", "read failed: " + path, e);
            QYImageView2.reportFailure(view, 0);
            return;
        }
        QYImageView2.decodeBytes(view, data, sourceUrl);
    }
}
