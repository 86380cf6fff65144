package com.lanratec.smartsports.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's settings in its SharedPreferences. Doubles are kept as text, and other objects (the
 * card play lists) as one serialized string.
 */
public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();
    private static final String NAME = "smartsports";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or the default when there is none. A double comes back as a Double when
     * the default is one.
     */
    public static Object getPreferences(Context context, String key, Object defaultValue) {
        Object value = get(context).getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Double && value instanceof String) {
            return Double.valueOf((String) value);
        }
        return value;
    }

    public static void setPreferences(Context context, String key, Object value) {
        SharedPreferences.Editor editor = get(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Object getComplexDataInPreference(Context context, String key) {
        String text = get(context).getString(key, null);
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "getComplexDataInPreference " + key + ": " + e);
            return null;
        }
    }

    public static void storeComplexDataInPreference(Context context, String key, Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.w(TAG, "storeComplexDataInPreference " + key + ": " + e);
            return;
        }
        get(context).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }
}
