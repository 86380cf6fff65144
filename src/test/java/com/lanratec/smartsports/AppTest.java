/*
 * Base for the app's Robolectric tests. Before each test it nulls the static fields of the app's
 * singletons, marks external storage as mounted, turns Bluetooth on and bonds one named device.
 * After each test it tears the activity down and drops every system property starting with
 * "earphone.". A test first calls start(), connect() or restart() to fill controller and activity,
 * because the view and menu helpers read activity and throw NullPointerException before that. Each
 * helper that acts on the app then advances the main looper by a fixed time, so posted work runs
 * before the test asserts.
 */
package com.lanratec.smartsports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import android.support.v7.widget.RecyclerView;

import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.SportsDatabaseHelper;
import com.lanratec.smartsports.log.LogcatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the tests: an earphone paired with the phone, Bluetooth on, and the app
 * started through its launcher activity. Each test starts from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EARPHONE = "00:11:22:33:44:55";
    /**
     * Null until start() builds the activity, and set to null again inside restart(); close()
     * checks it so tests that never start the app skip the teardown.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BluetoothDevice earphone;

    @Before
    public void pairEarphone() throws Exception {
        // Nulling these static fields makes singletons left by an earlier test in the same JVM be
        // rebuilt, as they would be after a fresh install.
        resetStatics(User.class, SportsDatabaseHelper.class, LogcatManager.class, BluzManager.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        earphone = ShadowBluetoothDevice.newInstance(EARPHONE);
        shadowOf(earphone).setName("mifo_i2");
        // The bonded set holds only this device, so earphoneRow() reads its row as the first
        // child.
        shadowOf(adapter).setBondedDevices(Collections.singleton(earphone));
    }

    /**
     * For each class, every declared field that is static and not final is made accessible and set
     * to null; instance fields and final statics are left as they are.
     */
    private static void resetStatics(Class<?>... types) throws IllegalAccessException {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // System properties last for the whole JVM, so an "earphone." setting made by one test,
        // such as earphone.battery or earphone.card, would otherwise reach the next test.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("earphone.")) {
                System.clearProperty(key);
            }
        }
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible; the 200 ms idle
        // then lets work posted during startup run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(200);
        return activity;
    }

    /** Starts the app after the first-run setup and connects to the earphone: Sport shows. */
    protected MainActivity connect() {
        Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_personal_info", true);
        start();
        tapEarphone();
        return activity;
    }

    /** The Connect screen's row of the earphone. */
    protected View earphoneRow() {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
    }

    /** Taps the earphone on the Connect screen and lets it connect. */
    protected void tapEarphone() {
        earphoneRow().performClick();
        idle(1000);
    }

    /** Taps a row of the Personal screen. */
    protected void personalRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.personalView)).getChildAt(position).performClick();
        idle(100);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and lets the app and the earphone answer. */
    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(500);
    }

    protected static Dialog dialog() {
        // This is the most recently created dialog, which may already be dismissed; tests check
        // isShowing() where that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog's button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE. */
    protected void dialogButton(int which) {
        // BUTTON_POSITIVE maps to android.R.id.button1; any other value, BUTTON_NEUTRAL included,
        // taps android.R.id.button2.
        dialog().findViewById(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        idle(500);
    }

    /** The number pickers of the latest dialog. */
    protected static List<NumberPicker> pickers() {
        List<NumberPicker> pickers = new ArrayList<>();
        // The search starts at the decor view, so pickers nested anywhere in the dialog's layout
        // are found, in depth-first order.
        collect(dialog().getWindow().getDecorView(), pickers);
        return pickers;
    }

    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }

    /** Chooses an item of a dialog's list. */
    protected void dialogItem(int position) {
        Dialog dialog = dialog();
        // Both the platform and the support-library AlertDialog expose getListView(); any other
        // dialog type makes the cast throw ClassCastException.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, position, position);
        idle(100);
    }

    /** A horizontal swipe across the screen, from one x to another. */
    protected void swipe(int fromX, int toX) {
        // The three events share one down time, and the move and up events are stamped 100 and 200
        // ms later, all at y = 300; swipe(600, 100) passes through x = 600, 350 and 100.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, 300, 0));
        idle(500);
    }

    /** Restarts the app's process: its singletons go, its files and the earphone stay. */
    protected MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        // BluzManager is not in this list, unlike in pairEarphone, so its static state carries
        // across the restart.
        resetStatics(User.class, SportsDatabaseHelper.class, LogcatManager.class);
        return start();
    }

    /** Lets the app's 500 ms timers run in real time while the main looper is idled. */
    protected void run(long millis) throws InterruptedException {
        // The loop is timed by the wall clock, not by the looper. Each turn sleeps 100 ms and then
        // advances the looper 100 ms, so run(1200) takes about twelve turns and looper time keeps
        // pace with real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle(100);
        }
    }

    protected void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected CharSequence title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText();
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, and a group's own text comes before its children's, so a row
        // reads like [mifo_i2, Connected].
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected List<String> screen() {
        return texts(activity.findViewById(R.id.main_fragment));
    }
}
