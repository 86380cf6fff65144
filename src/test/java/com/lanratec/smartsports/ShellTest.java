/*
 * Checks how the app moves between screens. First start goes through Personal info to Connect, a
 * connected Sport screen swipes to History and back, a disconnect returns to Connect, local music
 * hands off through SplashActivity, and the unit screen leads to Connect. Each test starts from
 * AppTest's start() or connect() and reads the toolbar title and screen texts.
 */
package com.lanratec.smartsports;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lanratec.smartsports.app.SplashActivity;
import com.lanratec.smartsports.data.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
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
        // Once setup is done, a restart lands on Connect directly, listing the earphone as
        // disconnected.
        restart();
        assertEquals("Connect", title().toString());
        assertEquals("[mifo_i2, Disconnected]", screen().toString());
    }

    @Test
    public void swipeOpensHistoryAndGoesBack() {
        connect();
        // A leftward drag from x 300 to 40 opens History, whose Today page shows zero totals; the
        // reverse drag returns to Sport.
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
    public void aSwipeClicksNothing() {
        connect();
        tap(R.id.userIconBtn);
        // The drag back must not also click the row under the finger, which would open a dialog on
        // the personal page.
        swipe(40, 300);
        assertEquals("Sport", title().toString());
        assertTrue(dialog() == null || !dialog().isShowing());
    }

    @Test
    public void connectSwipesNowhereAfterADisconnect() {
        connect();
        // After the disconnect the app returns to Connect during the idle, and a leftward swipe
        // there does not open History.
        activity.getBluzDevice().disconnect(earphone);
        idle(1500);
        assertEquals("Connect", title().toString());
        swipe(300, 40);
        assertEquals("Connect", title().toString());
    }

    @Test
    public void localMusicHandsOverToTheMusicPlayer() {
        Locale locale = Locale.getDefault();
        // The local music button is checked under the Chinese locale, where the test expects it to
        // be visible.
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
        // The tap switches to mode 0 and starts SplashActivity; once created, the splash starts an
        // intent whose selector has the music app category, then finishes.
        assertEquals(0, activity.getCurrentMode());
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        ActivityController<SplashActivity> player = Robolectric.buildActivity(SplashActivity.class, splash).create();
        Intent music = shadowOf(player.get()).getNextStartedActivity();
        assertTrue(music.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void unitScreenLeadsToConnect() {
        start();
        activity.replaceFragment("unit", false);
        idle(500);
        assertEquals("Units", title().toString());
        // Back does not dismiss the unit dialog.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        dialogItem(1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Choosing item 1 and confirming moves to Connect, marking the unit setup done and
        // clearing key_init_unit_info.
        assertEquals("Connect", title().toString());
        assertEquals(true, Preferences.getPreferences(activity, "key_init_unit_set", false));
        assertEquals(false, Preferences.getPreferences(activity, "key_init_unit_info", true));
    }

}
