package com.lanratec.smartsports.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanratec.smartsports.data.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /** Centimetres in a kilometre and in a mile. */
    private static final double CM_PER_KM = 100000.0;
    private static final double CM_PER_MILE = 160934.4;

    public static double round(double value, int scale, int roundingMode) {
        return new BigDecimal(Double.toString(value)).setScale(scale, roundingMode).doubleValue();
    }

    public static int roundInt(double value, int scale, int roundingMode) {
        return new BigDecimal(Double.toString(value)).setScale(scale, roundingMode).intValue();
    }

    /** The digits of a picker item: "5ft" gives "5", "132lb" gives "132". */
    public static String getNumForString(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** Whole seconds as h:mm:ss. */
    public static String transformTimeToString(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Milliseconds as h:mm:ss. */
    public static String transformTimeToString(long millis) {
        return transformTimeToString((int) (millis / 1000));
    }

    /** Centimetres as kilometres, or as miles when the unit setting is ft/lb. */
    public static String transformDistanceToString(Context context, long centimetres) {
        if ((Boolean) Preferences.getPreferences(context, "key_init_unit_set", true)) {
            return String.format(Locale.US, "%.2f km", centimetres / CM_PER_KM);
        }
        return String.format(Locale.US, "%.2f mi", centimetres / CM_PER_MILE);
    }

    /** Milliseconds as m:ss. */
    public static String showTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getPrivateFilePath(String name, Context context) {
        return new File(context.getExternalFilesDir(null), name).getAbsolutePath();
    }

    public static void createExternalStoragePrivateFile(String name, byte[] data, Context context) {
        try (FileOutputStream out = new FileOutputStream(getPrivateFilePath(name, context))) {
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "createExternalStoragePrivateFile " + name + ": " + e);
        }
    }

    public static boolean hasExternalStoragePrivateFile(String name, Context context) {
        return new File(getPrivateFilePath(name, context)).exists();
    }

    /** {available, writeable} for the external storage. */
    public static boolean[] checkExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        boolean writeable = Environment.MEDIA_MOUNTED.equals(state);
        return new boolean[]{writeable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state), writeable};
    }

    public static void displayToast(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static boolean isContainChinese(String text) {
        return text != null && text.matches("(?s).*[\\u4e00-\\u9fa5].*");
    }

    public static boolean isContainKorea(String text) {
        return text != null && text.matches("(?s).*[\\uac00-\\ud7a3\\u1100-\\u11ff\\u3130-\\u318f].*");
    }

    /** The language of the default locale, such as "zh" or "ko". */
    public static String currentLanguate() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static class LittleEndian {
        /** The eight bits of a byte, the most significant first. */
        public static boolean[] getBooleanArray(byte value) {
            boolean[] bits = new boolean[8];
            for (int i = 0; i < 8; i++) {
                bits[i] = (value >> (7 - i) & 1) == 1;
            }
            return bits;
        }

        /** Packs bits[i] as bit i of a byte. */
        public static int BitToByte(boolean[] bits) {
            int value = 0;
            for (int i = 0; i < bits.length && i < 8; i++) {
                if (bits[i]) {
                    value |= 1 << i;
                }
            }
            return value;
        }
    }
}
