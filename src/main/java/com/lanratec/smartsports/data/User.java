/*
 * A single user profile for the whole process, read from Preferences on the first getInstance
 * call. It holds the id, sex, height, weight, step width, avatar path and an app-start flag.
 * Values are stored in the unit that key_init_unit_set selects (metric when true, ft/lb
 * otherwise), and the defaults differ by unit. getStepWidthCm and getWeightKg read that preference
 * again on each call to convert to metric. The loaded fields themselves are never read again.
 */
package com.lanratec.smartsports.data;

import android.content.Context;

import com.lanratec.smartsports.fragment.PersonalFragment;

/**
 * 用户信息类
 */
public class User {
    public enum Sex {
        MALE,
        FEMALE
    }
    public int userId;
    public Sex sex;
    public boolean appStart;
    public double height;
    public int weight;
    public double stepWidth;
    public String imagePath;
    private final Context mContext;

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile User sUser = null;

    private User(Context context) {
        // The application context is kept rather than the caller's, because the singleton outlives
        // the caller.
        mContext = context.getApplicationContext();
        userId = (int) Preferences.getPreferences(context, "key_user_id", -1);
        // A stored 0 means MALE; any other value means FEMALE.
        sex = (int)Preferences.getPreferences(context, "key_user_sex", 0) == 0 ? Sex.MALE : Sex.FEMALE;
        // Height and step width are stored as doubles in either unit.
        if ((boolean) Preferences.getPreferences(context, "key_init_unit_set", true)) {
            height = (double) Preferences.getPreferences(context, "key_user_height", 170.0);
        } else {
            height = (double) Preferences.getPreferences(context, "key_user_height", 5.58);
        }
        if ((boolean) Preferences.getPreferences(context, "key_init_unit_set", true)) {
            weight = (int) Preferences.getPreferences(context, "key_user_weight", 60);
        } else {
            weight = (int) Preferences.getPreferences(context, "key_user_weight", 132);
        }
        if ((boolean) Preferences.getPreferences(context, "key_init_unit_set", true)) {
            stepWidth = (double) Preferences.getPreferences(context, "key_user_step_width", 70.0);
        } else {
            stepWidth = (double) Preferences.getPreferences(context, "key_user_step_width", 2.3);
        }
        imagePath = (String) Preferences.getPreferences(context, "key_user_header", "bg_tx.png");
        appStart = (boolean) Preferences.getPreferences(context, "key_app_start", false);
    }

    /**
     * Only the first caller's context is used. Later calls return the same instance with the
     * fields as first loaded, even if the preferences have changed since.
     */
    public static User getInstance(Context context) {
        if (sUser == null) {
            synchronized (User.class) {
                if (sUser == null) {
                    sUser = new User(context);
                }
            }
        }

        return sUser;
    }

    /** The step width in cm, converted from ft when the unit setting is ft/lb. */
    public double getStepWidthCm() {
        return isMetric() ? stepWidth : stepWidth * PersonalFragment.UNIT_FT;
    }

    /** The weight in kg, converted from lb when the unit setting is ft/lb. */
    public double getWeightKg() {
        return isMetric() ? weight : weight * PersonalFragment.UNIT_LB;
    }

    private boolean isMetric() {
        // Treated as metric when the preference has never been set.
        return (boolean) Preferences.getPreferences(mContext, "key_init_unit_set", true);
    }
}
