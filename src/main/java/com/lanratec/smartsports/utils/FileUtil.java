package com.lanratec.smartsports.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /** Saves the bitmap as a JPEG in the app's files folder and returns its path. */
    public static String saveFile(Context context, String name, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "saveFile " + name + ": " + e);
        }
        return file.getAbsolutePath();
    }
}
