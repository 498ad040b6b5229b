package com.zenmerel.gthx.utils;

// A file path for a picked Uri.

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFilePath {

    /**
     * A readable file path for a picked or captured image: a file Uri's own path, otherwise the
     * content (gallery, documents, FileProvider) copied into the app's cache. Null when it can't be opened.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), "upload-" + System.currentTimeMillis() + ".jpg");
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }
}
