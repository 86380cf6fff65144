package com.lanratec.smartsports;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.SportsDatabaseHelper;
import com.lanratec.smartsports.log.LogcatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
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
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BluetoothDevice earphone;

    @Before
    public void pairEarphone() throws Exception {
        for (Class<?> type : new Class<?>[]{User.class, SportsDatabaseHelper.class, BluzManager.class, LogcatManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        || field.getName().equals("sEarphone")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        earphone = ShadowBluetoothDevice.newInstance(EARPHONE);
        shadowOf(earphone).setName("mifo_i2");
        shadowOf(adapter).setBondedDevices(Collections.singleton(earphone));
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("earphone.settings");
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(200);
        return activity;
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
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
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
