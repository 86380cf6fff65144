/*
 * Tests the link to the bonded earphone and the Sport screen. The earphone's behaviour is set
 * through "earphone." system properties, such as battery and cadence, which AppTest.close()
 * clears. Most tests connect, drive buttons, menus and dialogs, let time pass with run() or
 * idle(), then check titles, texts, toasts and the SportsDataDao table. Some feed hex strings
 * straight into MainActivity's packet handlers, or call a private ConnectFragment listener, to
 * reach paths no button reaches. restart() followed by tapEarphone() checks what survives a new
 * process while the earphone keeps its state.
 */
package com.lanratec.smartsports;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import android.support.v4.app.Fragment;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.SportsData;
import com.lanratec.smartsports.fragment.ConnectFragment;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarphoneTest extends AppTest {


    @Test
    public void connectListsTheEarphoneAndOpensSport() {
        System.setProperty("earphone.battery", "3");
        connect();
        assertEquals("Sport", title().toString());
        assertEquals("60%", text(R.id.batteryrate));
        SeekBar volume = (SeekBar) activity.findViewById(R.id.volumeSeekbar);
        // The volume bar is expected to span 0 to 16 and to start at 8.
        assertEquals(16, volume.getMax());
        assertEquals(8, volume.getProgress());

        activity.onBackPressed();
        idle(500);
        assertEquals("Connect", title().toString());
        assertEquals("[mifo_i2, Connected]", texts(earphoneRow()).toString());
        ImageView image = (ImageView) earphoneRow().findViewById(R.id.bluetoothImageView);
        assertEquals(R.mipmap.mifo_i2, shadowOf(image.getDrawable()).getCreatedFromResId());
        menu(R.id.action_refresh);
        assertEquals("[mifo_i2, Connected]", texts(earphoneRow()).toString());

        // The row's state button asks to disconnect; after confirming and waiting 1.5 s,
        // getBluzManager() is expected to return null.
        earphoneRow().findViewById(R.id.stateImageButton).performClick();
        idle(100);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1500);
        assertEquals("Connect", title().toString());
        assertEquals("[mifo_i2, Disconnected]", texts(earphoneRow()).toString());
        assertEquals(null, activity.getBluzManager());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_personal_info", true);
        // With Bluetooth off, startup is expected to request an activity result with
        // ACTION_REQUEST_ENABLE.
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void sessionCountsStepsAndIsSaved() throws Exception {
        System.setProperty("earphone.cadence", "120000");
        connect();
        tap(R.id.button_start_record);
        run(2200);
        int steps = Integer.parseInt(text(R.id.textview_current_total_step));
        // At least 1430 steps at 70 cm each make 100100 cm, past the first kilometre of 100000 cm
        // that the broadcast check below needs.
        assertTrue("steps " + steps, steps > 1429);
        // Distance is steps × 70 cm shown in km; for example, 1500 steps give 105000 / 100000 =
        // 1.05 km.
        assertEquals(String.format("%.2f km", steps * 70 / 100000.0), text(R.id.textview_distance));
        assertTrue(text(R.id.textview_total_time).matches("0:00:0[1-4]"));
        // the first kilometre was announced through the earphone
        assertTrue(activity.getSportsData().getLastBroadcastDistance() >= 100000);

        // The second tap stops the session, which is expected to write exactly one history row
        // holding at least the steps shown.
        tap(R.id.button_start_record);
        assertFalse(((ToggleButton) activity.findViewById(R.id.button_start_record)).isChecked());
        List<HistorySportsData> saved = new SportsDataDao(activity).queryForAll();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).step >= steps);
    }

    @Test
    public void sportTakesOverARunningSession() throws Exception {
        connect();
        tap(R.id.button_start_record);
        // restart() drops the app's singletons while the session goes on; after reconnecting,
        // Sport should show the record button on and about 1 to 4 s elapsed.
        restart();
        tapEarphone();
        run(1200);
        assertEquals("Sport", title().toString());
        assertTrue(((ToggleButton) activity.findViewById(R.id.button_start_record)).isChecked());
        assertTrue(text(R.id.textview_total_time).matches("0:00:0[1-4]"));
    }

    @Test
    public void sportTakesOverARunTheEarphoneBegan() throws Exception {
        System.setProperty("earphone.cadence", "0");
        connect();
        // the earphone's own clock keeps UTC+8
        activity.getGlobalManager().setSportsOnOff(true, (int) (System.currentTimeMillis() / 1000) + 8 * 3600);
        restart();
        tapEarphone();
        assertTrue(text(R.id.textview_total_time).matches("0:00:0[0-4]"));
        SportsData data = activity.getSportsData();
        // After taking over, kilometre timing is expected to start at the session's begin time,
        // not at the reconnect.
        assertEquals(data.beginTime, data.currentBroadcastDistanceStartTime);
    }

    @Test
    public void earphoneRecordsAreStoredOnce() throws Exception {
        connect();
        tap(R.id.button_start_record);
        run(1100);
        tap(R.id.button_start_record);
        SportsDataDao dao = new SportsDataDao(activity);
        // With the local table cleared, the record remains only on the earphone; two reconnects
        // must restore it once, not once per connection.
        dao.deleteForAll();
        for (int i = 0; i < 2; i++) {
            restart();
            tapEarphone();
            assertEquals(1, dao.queryForAll().size());
        }
    }

    @Test
    public void powerOffTimerTurnsTheEarphoneOffAndEndsTheSession() throws Exception {
        connect();
        tap(R.id.button_start_record);
        tap(R.id.timeing_btn);
        // Item 1 is the 10-minute choice, as the toast confirms.
        dialogItem(1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The earphone turns off in 10 minutes", ShadowToast.getTextOfLatestToast());
        // After 9 minutes the app is still on Sport; the last minute should turn the earphone off,
        // return to Connect and clear the session's begin time.
        idle(9 * 60000);
        assertEquals("Sport", title().toString());
        idle(60000);
        assertEquals("Connect", title().toString());
        assertEquals("[mifo_i2, Disconnected]", texts(earphoneRow()).toString());
        assertEquals(0, activity.getSportsData().beginTime);
        restart();
        tapEarphone();
        // The ended session was saved once and is not resumed after reconnecting.
        assertFalse(((ToggleButton) activity.findViewById(R.id.button_start_record)).isChecked());
        assertEquals(1, new SportsDataDao(activity).queryForAll().size());
    }

    @Test
    public void deleteRecordsClearsTheEarphone() throws Exception {
        connect();
        tap(R.id.button_start_record);
        run(1100);
        tap(R.id.button_start_record);
        menu(R.id.action_setting);
        menu(R.id.action_delete);
        // Item 2 chooses all records; both the local table and, after reconnecting, the records
        // coming from the earphone must be empty.
        dialogItem(2);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(600);
        assertEquals("All records deleted", ShadowToast.getTextOfLatestToast());
        SportsDataDao dao = new SportsDataDao(activity);
        assertTrue(dao.queryForAll().isEmpty());
        restart();
        tapEarphone();
        assertTrue(dao.queryForAll().isEmpty());
    }

    @Test
    public void customTimerAndCancel() {
        connect();
        tap(R.id.timeing_btn);
        // dialogButton always acts on the latest dialog, so the list dialog is held here and its
        // own positive button tapped after the later dialog's; item 6 is expected to give 5
        // minutes.
        Dialog timer = dialog();
        dialogItem(6);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        timer.findViewById(android.R.id.button1).performClick();
        idle(500);
        assertEquals("The earphone turns off in 5 minutes", ShadowToast.getTextOfLatestToast());
        tap(R.id.timeing_btn);
        // Item 0 cancels the timer, so ten minutes later the app must still be on Sport.
        dialogItem(0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Power-off timer cancelled", ShadowToast.getTextOfLatestToast());
        idle(10 * 60000);
        assertEquals("Sport", title().toString());
        // the earphone goes while the dialog shows
        tap(R.id.timeing_btn);
        // The earphone disconnects while the timer dialog is open; confirming the dialog afterward
        // must leave the app on Connect.
        activity.getBluzDevice().disconnect(earphone);
        idle(1500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connect", title().toString());
    }

    @Test
    public void lowBatteryWarns() {
        // Battery level 0 is expected to raise a dialog containing "Low battery" right after
        // connecting.
        System.setProperty("earphone.battery", "0");
        connect();
        assertTrue(dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Low battery"));
    }

    @Test
    public void bluetoothModeButtonAndVolumeBar() {
        connect();
        tap(R.id.cardMusicButton);
        assertEquals(1, activity.getCurrentMode());
        activity.onBackPressed();
        idle(500);
        tap(R.id.changeblue_btn);
        assertEquals(0, activity.getCurrentMode());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("The earphone is in Bluetooth audio mode"));

        SeekBar volume = (SeekBar) activity.findViewById(R.id.volumeSeekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
        // The listener is called by hand, so the bar keeps 8 until the looper runs; only after the
        // 500 ms idle does it show 5.
        listener.onStartTrackingTouch(volume);
        listener.onProgressChanged(volume, 5, true);
        listener.onStopTrackingTouch(volume);
        assertEquals(8, volume.getProgress());
        idle(500);
        assertEquals(5, volume.getProgress());
    }

    @Test
    public void packetsParse() {
        // byte2hex is expected to give two upper-case digits per byte and "" for an empty array.
        // hexStringToAlgorism reads "1a" as 1 × 16 + 10 = 26, gives 0 for "" and throws
        // NumberFormatException on a non-hex digit.
        assertEquals("0AFF", MainActivity.byte2hex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", MainActivity.byte2hex(new byte[0]));
        assertEquals(26, MainActivity.hexStringToAlgorism("1a"));
        assertEquals(0, MainActivity.hexStringToAlgorism(""));
        try {
            MainActivity.hexStringToAlgorism("1G");
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            // A null array is expected to throw IllegalArgumentException.
            MainActivity.byte2hex(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void historyRecordsAreParsedOnceEach() {
        start();
        activity.getSportsData().setBeginTime(5000);
        // 10000 steps from 0x5A000000 to 0x5A000E10 seconds (UTC+8), then 20 short characters
        String record = "10270000" + "0000005A" + "100E005A";
        // The same record is sent twice, followed by a 20-character tail shorter than a record;
        // only one row must be stored, and the tail ignored.
        activity.subStringToHex(record + record + "0102030405060708090A");
        List<HistorySportsData> saved = new SportsDataDao(activity).queryForAll();
        assertEquals(1, saved.size());
        assertEquals(10000, (int) saved.get(0).step);
        // Earphone seconds are UTC+8, so the stored begin time is 0x5A000000 × 1000 ms minus 8 ×
        // 3600000 ms.
        assertEquals(0x5A000000L * 1000 - 8 * 3600000, (long) saved.get(0).beginTime);
        // 0x5A000E10 − 0x5A000000 = 0xE10 = 3600 s, so the record lasts 3600000 ms.
        assertEquals(3600000, saved.get(0).endTime - saved.get(0).beginTime);
        // Parsing history must leave the current session's begin time of 5000 unchanged.
        assertEquals(5000, activity.getSportsData().beginTime);
    }

    @Test
    public void sportsStatePacketsAndTheKilometreBroadcast() {
        start();
        final int[] reported = new int[3];
        activity.setOnSportsStatusArrivedListener(new BluzManagerData.OnSportsStatusArrivedListener() {
            @Override
            public void onSportsStatusArrived(boolean onoff, int step, int heartrate, int time) {
                reported[0] = onoff ? 1 : 0;
                reported[1] = step;
                reported[2] = time;
            }
        });
        SportsData data = activity.getSportsData();
        data.setBeginTime(System.currentTimeMillis() - 600000);
        // The fields are a little-endian on/off flag, steps and time, so "E8030000" is 1000 and
        // "78563412" is 0x12345678. The flag is 0 here, so the listener hears the packet but
        // SportsData keeps 0 steps.
        activity.startStepStatePoccess("00000000" + "E8030000" + "78563412");
        assertEquals(0, reported[0]);
        assertEquals(1000, reported[1]);
        assertEquals(0x12345678, reported[2]);
        assertEquals(0, data.getStep());

        activity.startStepStatePoccess("01000000" + "E8030000" + "00000000");
        assertEquals(1, reported[0]);
        assertEquals(1000, data.getStep());
        // 1000 steps × 70 cm = 0.7 km in the 10 minutes since the begin time, and 0.7 km × 6 = 4.2
        // km/h.
        assertEquals(4.2, data.getSpeed(), 0.01);
        assertEquals(0, data.getLastBroadcastDistance());
        // "DC050000" is 1500 steps, 105000 cm, past the first kilometre, so that broadcast's
        // distance is stored.
        activity.startStepStatePoccess("01000000" + "DC050000" + "00000000");
        assertEquals(105000, data.getLastBroadcastDistance());
        // 1600 steps make 112000 cm, short of the second kilometre, so the stored broadcast
        // distance stays at 105000.
        activity.startStepStatePoccess("01000000" + "40060000" + "00000000");
        assertEquals(105000, data.getLastBroadcastDistance());
    }

    @Test
    public void reconnectGivesUpAfterFiveTries() throws Exception {
        Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_personal_info", true);
        start();
        Fragment connect = activity.getSupportFragmentManager().findFragmentByTag("connect");
        // The listener is private, so it is read by reflection from the fragment tagged "connect".
        Field field = ConnectFragment.class.getDeclaredField("mOnDiscoveryListener");
        field.setAccessible(true);
        IBluzDevice.OnDiscoveryListener listener = (IBluzDevice.OnDiscoveryListener) field.get(connect);
        // State 4 is reported five times with no toast expected; the sixth time, the fragment is
        // expected to give up with a "Connection failed" toast and an "Information" dialog.
        for (int i = 0; i < 5; i++) {
            listener.onConnectionStateChanged(earphone, 4);
        }
        assertNull(ShadowToast.getLatestToast());
        listener.onConnectionStateChanged(earphone, 4);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Information"));
    }
}
