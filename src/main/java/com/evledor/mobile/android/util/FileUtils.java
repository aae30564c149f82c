package com.evledor.mobile.android.util;

import android.content.Context;

import com.evledor.tracker.TrackerApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@SuppressWarnings({"UtilityClass", "WeakerAccess", "DanglingJavadoc", "SpellCheckingInspection"})
public class FileUtils {

    private static final int BUFFER_SIZE = 8192;
    private static final String JPG = "JFIF";
    private static final String PNG = "PNG";
    private static final String TAG = "FileUtils";
    private static final String UTF8 = "UTF-8";


    /**
     * Closes Closeable ignoring exception.
     *
     * @param closeable to close.
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is allowed, so callers can close streams that were never opened.
        if (closeable == null) {
            return;
        } //fi

        try {
            closeable.close();
        } catch (IOException ignored) {
            // ignored
        } //yrt

    }  //end of closeQuietly

    // Children go first, since a directory must be empty to delete. It stops at the first failure,
    // and what was already removed stays gone. Null returns false.
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null on an I/O error or an unreadable directory; nothing is deleted
            // then.
            if (files == null) {
                return false;
            }

            for (File child : files) {
                if (!deleteRecursively(child)) {
                    return false;
                } //fi
            } //rof
        } //fi

        return file.delete();
    } //end of deleteRecursively


    // Resolves the name under the app's private files directory; the file need not exist. A null
    // name gives null.
    public static File internalFile(String filename) {
        if (filename == null) {
            return null;
        }
        Context ctx = appContext();
        File fd = new File(ctx.getFilesDir(), filename);
        return fd;
    }


    private static Context appContext() {
        Context ctx = TrackerApp.getContext();
        return ctx;
    } //end of appContext

    /**
     * Reads bytes from the given file. Closes all streams.
     *
     * @param file to read.
     * @return byte[] of file.
     * @throws IOException if reading the file fails.
     */
    public static byte[] readBytes(File file) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;

        try {
            // Up to 8192 bytes per read, appended to the byte stream.
            byte[] data = new byte[BUFFER_SIZE];
            bos = new ByteArrayOutputStream();  //NOSONAR
            fis = new FileInputStream(file);  //NOSONAR
            bis = new BufferedInputStream(fis);  //NOSONAR

            int len;
            while ((len = bis.read(data)) != -1) {
                bos.write(data, 0, len);
            }

            return bos.toByteArray();
        } finally {
            // Close failures are swallowed, so they never hide the read result or the exception
            // from reading.
            closeQuietly(bos);
            closeQuietly(bis);
            closeQuietly(fis);
        }  //yrt

    } //end of readBytes

}
