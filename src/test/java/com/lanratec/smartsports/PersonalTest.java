/*
 * Drives the personal-info screen: first-run setup, each row's pickers in metric and imperial
 * units, conversion of stored values when the unit changes, the header photo flow through camera,
 * gallery and crop, and deleting history records by period. Tests work through the app's dialogs
 * and menus with AppTest's helpers. Permission requests and started activities are answered
 * through Robolectric's shadows, in the order the app issues them. Results are checked on screen
 * and in the stored preferences, the User profile or SportsDataDao, often after a restart.
 */
package com.lanratec.smartsports;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.SportsData;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTest extends AppTest {


    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Sets the open pickers in order, then confirms the dialog; for the imperial option pickers
     * each value is an index into the displayed values.
     */
    private void pick(int... values) {
        List<NumberPicker> pickers = pickers();
        for (int i = 0; i < values.length; i++) {
            pickers.get(i).setValue(values[i]);
        }
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the unit menu and confirms the chosen entry; these tests pass 0 for metric and 1 for
     * imperial.
     */
    private void switchUnit(int item) {
        menu(R.id.action_unit);
        dialogItem(item);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void firstRunSetupInMetric() {
        start();
        // Each row is {min, max, value} as its picker opens on first run: sex 0–1 at 0, height
        // 100–220 cm at 170, weight 20–220 kg at 60, step width 20–200 cm at 70.
        int[][] ranges = {{0, 1, 0}, {100, 220, 170}, {20, 220, 60}, {20, 200, 70}};
        int[] chosen = {1, 181, 75, 72};
        for (int row = 0; row < 4; row++) {
            personalRow(row);
            NumberPicker picker = pickers().get(0);
            assertArrayEquals(ranges[row], new int[]{picker.getMinValue(), picker.getMaxValue(), picker.getValue()});
            pick(chosen[row]);
        }
        assertEquals("[Sex, Female, Height, 181 cm, Weight, 75 kg, Step width, 72 cm, Next]", screen().toString());
        assertEquals(181.0, (double) Preferences.getPreferences(activity, "key_user_height", 0.0), 0);
        tap(R.id.nextButton);
        // Next marks the personal setup done and moves on to Connect.
        assertEquals("Connect", title().toString());
        assertEquals(true, Preferences.getPreferences(activity, "key_init_personal_info", false));

        tapEarphone();
        // Opened again from the Sport screen, the page has a back icon and no Next button.
        tap(R.id.userIconBtn);
        assertEquals("Personal info", title().toString());
        assertNotNull(activity.getToolBar().getNavigationIcon());
        assertEquals("[Sex, Female, Height, 181 cm, Weight, 75 kg, Step width, 72 cm]", screen().toString());
    }

    @Test
    public void imperialRowsUseTheOptionPickers() {
        start();
        switchUnit(1);
        personalRow(0);
        assertEquals("Female", pickers().get(0).getDisplayedValues()[1]);
        pick(1);
        personalRow(1);
        // Height uses a feet picker and an inches picker, opening at 5 ft 7 in.
        List<NumberPicker> height = pickers();
        assertEquals("[5ft, 7in]", "[" + height.get(0).getDisplayedValues()[height.get(0).getValue()] + ", "
                + height.get(1).getDisplayedValues()[height.get(1).getValue()] + "]");
        // As the results show, feet index i stands for i + 1 ft, so 4 and 7 give 5 ft 7 in, stored
        // as 5 + 7/12 = 5.583, rounded to 5.58.
        pick(4, 7);
        personalRow(2);
        assertEquals("133lb", pickers().get(0).getDisplayedValues()[pickers().get(0).getValue()]);
        // Weight values start at 22 lb, so index 150 − 22 selects 150 lb.
        pick(150 - 22);
        personalRow(3);
        // 1 and 4 give 2 ft 4 in, shown as 2.33 ft.
        pick(1, 4);
        assertEquals("[Sex, Female, Height, 5.58 ft, Weight, 150 lb, Step width, 2.33 ft, Next]", screen().toString());
        assertEquals(5.58, (double) Preferences.getPreferences(activity, "key_user_height", 0.0), 0);
        assertEquals(150, Preferences.getPreferences(activity, "key_user_weight", 0));
    }

    @Test
    public void unitSwitchConvertsBothWaysAndIsKept() throws Exception {
        start();
        personalRow(2);
        // Sets weight to 70 kg; height and step width keep their defaults of 170 cm and 70 cm.
        pick(70);
        tap(R.id.nextButton);
        connect();
        tap(R.id.userIconBtn);
        switchUnit(1);
        // Imperial shows 170 cm as 170 / 30.48 = 5.577, rounded to 5.58 ft, and 70 cm as 2.3 ft.
        assertEquals("[Sex, Male, Height, 5.58 ft, Weight, 156 lb, Step width, 2.3 ft]", screen().toString());
        restart();
        User user = User.getInstance(activity);
        // After the restart, the profile holds the imperial figures themselves.
        assertEquals(5.58, user.height, 0);
        assertEquals(156, user.weight);
        assertEquals(2.3, user.stepWidth, 0);

        tapEarphone();
        tap(R.id.userIconBtn);
        switchUnit(0);
        assertEquals("[Sex, Male, Height, 170 cm, Weight, 70 kg, Step width, 70 cm]", screen().toString());
        restart();
        user = User.getInstance(activity);
        // The screen rounds to whole metric units, but the profile keeps values converted back
        // from the stored imperial ones: 5.58 × 30.48 = 170.08 cm and 2.3 × 30.48 = 70.10 cm, so
        // the round trip does not restore exactly 170 and 70.
        assertEquals(170.08, user.height, 0.01);
        assertEquals(70, user.weight);
        assertEquals(70.10, user.stepWidth, 0.01);
    }

    /** The phone's media store, which gives the camera's output file a content address. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call, whatever its method, with one fixed content Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void headerPhotoIsCroppedSavedAndShownRound() throws Exception {
        // Registered under the media store's authority before the app starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        // The first pending request is for storage read access, so it comes before the header is
        // tapped.
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(R.id.headerImageBtn);
        popup().getContentView().findViewById(R.id.takePhotoBtn).performClick();
        allow(Manifest.permission.CAMERA);
        // Camera permission comes first, then the capture intent, whose result carries no data.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // A successful capture leads to a crop request, answered with a 300 × 300 red bitmap;
        // after that the app asks for write access before the header shows the photo.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFF0000);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNotNull(((ImageView) activity.findViewById(R.id.headerImageBtn)).getDrawable());

        tap(R.id.headerImageBtn);
        popup().getContentView().findViewById(R.id.pickPhotoBtn).performClick();
        // A gallery pick also leads to the crop step; that crop result is never delivered here.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("com.android.camera.action.CROP", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        tap(R.id.nextButton);

        restart();
        tapEarphone();
        // After a restart, the stored header path ends in temphead.jpg and the Sport screen's user
        // icon has a drawable.
        String path = (String) Preferences.getPreferences(activity, "key_user_header", "");
        assertTrue(path, path.endsWith("temphead.jpg"));
        assertNotNull(((ImageView) activity.findViewById(R.id.userIconBtn)).getDrawable());
    }

    /** Answers the app's oldest open permission request with allow, as the phone does. */
    private void allow(String permission) {
        // Takes the oldest activity started for a result, which must be the request for this
        // permission, grants it to the shadow application and returns it as granted.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        idle(100);
    }

    private HistorySportsData session(Calendar day) {
        // A 10-minute, 1000-step session built through SportsData and copied into a history
        // record.
        SportsData data = new SportsData(User.getInstance(activity));
        data.setBeginTime(day.getTimeInMillis());
        data.setEndTime(day.getTimeInMillis() + 600000);
        data.setStep(1000);
        return new HistorySportsData(data);
    }

    /**
     * Deletes by period through the menu (0 today, 1 this month, 2 all), then idles so the
     * deletion and its toast complete.
     */
    private void delete(int item) {
        menu(R.id.action_delete);
        dialogItem(item);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(600);
    }

    @Test
    public void deleteRecordsOfTodayThisMonthAndAll() {
        start();
        Calendar today = Calendar.getInstance();
        // 00:10 keeps the 10-minute session inside today; the other session falls on the first of
        // the previous month, outside both today and this month.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 10);
        Calendar lastMonth = (Calendar) today.clone();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        SportsDataDao dao = new SportsDataDao(activity);
        dao.addAll(Arrays.asList(session(today), session(lastMonth)));

        delete(0);
        assertEquals("Today's records deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(lastMonth.getTimeInMillis(), (long) dao.queryForAll().get(0).beginTime);
        assertEquals(1, dao.queryForAll().size());
        // Today's session is stored again so that deleting this month has something to remove.
        dao.add(session(today));
        delete(1);
        assertEquals("This month's records deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao.queryForAll().size());
        delete(2);
        assertEquals("All records deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(dao.queryForAll().isEmpty());
    }
}
