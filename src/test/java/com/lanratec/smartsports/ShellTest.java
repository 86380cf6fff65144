package com.lanratec.smartsports;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.actions.ibluz.manager.BluzManagerData;
import com.lanratec.smartsports.app.SplashActivity;
import com.lanratec.smartsports.data.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {


    @Test
    public void firstStartShowsPersonalThenConnect() throws Exception {
        start();
        assertEquals("Personal info", title().toString());
        assertEquals("[Sex, Male, Height, 170 cm, Weight, 60 kg, Step width, 70 cm, Next]", screen().toString());
        assertNull(activity.getToolBar().getNavigationIcon());
        tap(R.id.nextButton);
        assertEquals("Connect", title().toString());
        restart();
        assertEquals("Connect", title().toString());
        assertEquals("[mifo_i2, Disconnected]", screen().toString());
    }

    @Test
    public void swipeOpensHistoryAndGoesBack() {
        connect();
        swipe(300, 40);
        assertEquals("History", title().toString());
        List<String> today = screen();
        assertTrue(today.toString(), today.containsAll(java.util.Arrays.asList("Today", "0:00:00", "0.00 kcal", "0.00 km", "0 steps")));
        assertTrue(activity.findViewById(R.id.todayChart).isShown());
        tap(R.id.tabMonth);
        assertTrue(activity.findViewById(R.id.monthChart).isShown());
        tap(R.id.tabAll);
        assertTrue(activity.findViewById(R.id.allChart).isShown());
        swipe(40, 300);
        assertEquals("Sport", title().toString());
    }

    @Test
    public void localMusicHandsOverToTheMusicPlayer() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            connect();
            tap(R.id.cardMusicButton);
            activity.onBackPressed();
            idle(500);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.localmusic_btn).getVisibility());
            tap(R.id.localmusic_btn);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(0, activity.getCurrentMode());
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        ActivityController<SplashActivity> player = Robolectric.buildActivity(SplashActivity.class, splash).create();
        Intent music = shadowOf(player.get()).getNextStartedActivity();
        assertTrue(music.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void debugLogIsKeptOrItsReasonLogged() {
        start();
        boolean reason = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogcatManager")) {
            reason |= item.msg.startsWith("logcat cannot run");
        }
        assertTrue(reason || new File(activity.getExternalFilesDir("log"), "logcat.txt").exists());
    }

    @Test
    public void metricPersonalInfoIsBackAfterRestart() throws Exception {
        start();
        personalRow(1);
        pickers().get(0).setValue(182);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.nextButton);
        restart();
        tapEarphone();
        tap(R.id.userIconBtn);
        assertEquals("[Sex, Male, Height, 182 cm, Weight, 60 kg, Step width, 70 cm]", screen().toString());
    }

    @Test
    public void imperialPersonalInfoIsBackAfterRestart() throws Exception {
        start();
        menu(R.id.action_unit);
        dialogItem(1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Sex, Male, Height, 5.58 ft, Weight, 133 lb, Step width, 2.3 ft, Next]", screen().toString());
        tap(R.id.nextButton);
        restart();
        tapEarphone();
        tap(R.id.userIconBtn);
        assertEquals("[Sex, Male, Height, 5.58 ft, Weight, 133 lb, Step width, 2.3 ft]", screen().toString());
    }

    @Test
    public void unitScreenLeadsToConnect() {
        start();
        activity.replaceFragment("unit", false);
        idle(500);
        assertEquals("Units", title().toString());
        dialogItem(1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connect", title().toString());
        assertEquals(true, Preferences.getPreferences(activity, "key_init_unit_set", false));
        assertEquals(false, Preferences.getPreferences(activity, "key_init_unit_info", true));
    }

    @Test
    public void preferencesKeepEachType() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(7, Preferences.getPreferences(context, "int", 7));
        Preferences.setPreferences(context, "int", 3);
        Preferences.setPreferences(context, "boolean", false);
        Preferences.setPreferences(context, "string", "a/b.png");
        Preferences.setPreferences(context, "double", 5.58);
        assertEquals(3, Preferences.getPreferences(context, "int", 0));
        assertEquals(false, Preferences.getPreferences(context, "boolean", true));
        assertEquals("a/b.png", Preferences.getPreferences(context, "string", ""));
        assertEquals(5.58, (double) Preferences.getPreferences(context, "double", 0.0), 0);

        List<BluzManagerData.PListEntry> list = new ArrayList<>();
        BluzManagerData.PListEntry entry = new BluzManagerData.PListEntry();
        entry.index = 2;
        entry.name = "b.mp3";
        list.add(entry);
        Preferences.storeComplexDataInPreference(context, "music_plist", list);
        List<?> back = (List<?>) Preferences.getComplexDataInPreference(context, "music_plist");
        assertEquals("[2:b.mp3]", back.toString());
        assertNull(Preferences.getComplexDataInPreference(context, "missing"));
        assertFalse(back == list);
    }
}
