/*
 * Tests the card music screens against a temporary folder whose path is passed in the
 * "earphone.card" system property. Before each test it writes a 30-second a.wav with its a.lrc
 * lyrics, b.mp3, c.mp3 and RECORD/rec1.wav. Each test connects, opens a list through openCard() or
 * a mode switch, then reads entries through names() and the current track through text views and
 * button images. The tests cover playback and loop controls, lyric highlighting, play-list
 * caching, chunked loading, recordings, equalizer and effect settings, and leaving on a phone
 * call.
 */
package com.lanratec.smartsports;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.widget.DAESettingDialog;
import com.lanratec.smartsports.widget.lyric.LyricView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.view.ViewPager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardMusicTest extends AppTest {
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterward, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File card;

    private static void write(File file, byte[] bytes) throws IOException {
        // Creating the parent folders first lets nested paths such as RECORD/rec1.wav or Run/x.mp3
        // be written in one call.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A WAV file of 8000 bytes a second, so its length is the seconds given. */
    private static byte[] wav(int seconds) {
        // The file has 44 header bytes plus 8000 bytes a second, so wav(30) is 240044 bytes and
        // wav(5) is 40044. Apart from "RIFF" and the two rate bytes, every byte is zero.
        byte[] bytes = new byte[44 + 8000 * seconds];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 4);
        // Read little-endian, 0x40 and 0x1F give 0x1F40 = 8000, placed at offset 28, where a WAV
        // header keeps its byte rate.
        bytes[28] = (byte) 0x40;
        bytes[29] = (byte) 0x1F;
        return bytes;
    }

    @Before
    public void makeCard() throws IOException {
        card = folder.newFolder("card");
        write(new File(card, "a.wav"), wav(30));
        // The second line carries two time tags, 00:01 and 00:03, so it covers both stretches up
        // to the 00:05 line.
        write(new File(card, "a.lrc"), "[00:00.00]first line\n[00:01.00][00:03.00]second line\n[00:05.00]third line\n"
                .getBytes(StandardCharsets.UTF_8));
        // These are 640000 and 800000 zero bytes; the test expects b to last 0:40, which is 16000
        // bytes per second of play.
        write(new File(card, "b.mp3"), new byte[16 * 40000]);
        write(new File(card, "c.mp3"), new byte[16 * 50000]);
        // Inside the RECORD subfolder, this file is expected only in the recordings list, never
        // among the card's three tracks.
        write(new File(card, "RECORD/rec1.wav"), wav(5));
        System.setProperty("earphone.card", card.getPath());
    }

    private void openCard() {
        tap(R.id.cardMusicButton);
        // The tap already idles 500 ms; the extra 1000 ms lets the play list load.
        idle(1000);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.music_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and its first visible non-empty text is
            // taken, so every entry the adapter holds is listed, whether or not it is on screen.
            names.add(texts(list().getAdapter().getView(i, null, list())).get(0));
        }
        return names;
    }


    private int image(int id) {
        // This reads the resource the button's current drawable was created from, which is how the
        // play/pause and loop-mode states are checked.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String highlighted(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Only the first ForegroundColorSpan is used; a text with none makes the [0] access throw
        // ArrayIndexOutOfBoundsException. trim() drops the whitespace and line breaks around the
        // line.
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
    }

    @Test
    public void cardMusicPlaysTheCard() throws Exception {
        connect();
        openCard();
        assertEquals(1, activity.getCurrentMode());
        assertFalse(dialog().isShowing());
        assertEquals("Card music(1/3)", title().toString());
        assertEquals("[a.wav, b.mp3, c.mp3]", names().toString());
        assertEquals("a", text(R.id.musicNameText));
        assertEquals("0:30", text(R.id.musicDurationText));
        assertEquals(R.drawable.selector_pause_button, image(R.id.musicPlayPauseButton));
        // Real time has to pass for the progress timer to fire; after 1.2 s, progress of at least
        // 1000 and a current time from 0:01 to 0:03 are expected.
        run(1200);
        assertTrue(((SeekBar) activity.findViewById(R.id.musicSeekBar)).getProgress() >= 1000);
        assertTrue(text(R.id.musicCurrentText).matches("0:0[1-3]"));

        // Position 1 is the second row, b.mp3; the id passed is 0.
        list().performItemClick(null, 1, 0);
        idle(500);
        assertEquals("Card music(2/3)", title().toString());
        assertEquals("b", text(R.id.musicTitleText));
        assertEquals("audio/mp3", text(R.id.musicMimeTypeText));
        assertEquals("0:40", text(R.id.musicDurationText));
        tap(R.id.musicPlayPauseButton);
        assertEquals(R.drawable.selector_play_button, image(R.id.musicPlayPauseButton));
        tap(R.id.musicPlayPauseButton);
        assertEquals(R.drawable.selector_pause_button, image(R.id.musicPlayPauseButton));
        // Next from c wraps round to a, and previous from a wraps back to c.
        tap(R.id.musicNextButton);
        assertEquals("c", text(R.id.musicNameText));
        tap(R.id.musicNextButton);
        assertEquals("a", text(R.id.musicNameText));
        tap(R.id.musicPreviousButton);
        assertEquals("c", text(R.id.musicNameText));

        String[] toasts = {"Repeat one", "Shuffle", "Repeat all"};
        int[] images = {R.drawable.selector_loop_single_button, R.drawable.selector_loop_shuffle_button,
                R.drawable.selector_loop_all_button};
        // Each tap moves the loop mode one step, through repeat one, shuffle and repeat all, and
        // the toast and button image are checked every time.
        for (int i = 0; i < 3; i++) {
            tap(R.id.musicLoopModeButton);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], image(R.id.musicLoopModeButton));
        }

        ((ViewPager) activity.findViewById(R.id.advancedViewPager)).setCurrentItem(2);
        // With page 2 current, the third dot is expected to show the highlighted image and the
        // first the plain one.
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.dotGroup);
        assertEquals(R.mipmap.ico_pic_dd_h, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.ico_pic_dd, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void lyricsFollowThePosition() throws Exception {
        connect();
        openCard();
        ((ViewPager) activity.findViewById(R.id.advancedViewPager)).setCurrentItem(2);
        LyricView lyric = (LyricView) activity.findViewById(R.id.musicLyricView);
        assertEquals("first line", highlighted(lyric));
        // After 1.3 s the position lies between the 00:01 and 00:03 tags, so the second line is
        // expected to be highlighted.
        run(1300);
        assertEquals("second line", highlighted(lyric));
        tap(R.id.musicNextButton);
        // b.mp3 has no .lrc file beside it, so the view is expected to show the placeholder text.
        assertEquals("No lyrics", lyric.getText().toString());
    }

    @Test
    public void playListIsCachedPerEarphoneAndContent() throws Exception {
        connect();
        openCard();
        // Three entries with made-up names are stored under "music_plist" as a cached list; their
        // names differ from the card's, so the test can tell the cache from a fresh scan.
        List<Object> fake = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            com.actions.ibluz.manager.BluzManagerData.PListEntry entry = new com.actions.ibluz.manager.BluzManagerData.PListEntry();
            entry.index = i;
            entry.name = "cached" + i;
            fake.add(entry);
        }
        Preferences.storeComplexDataInPreference(activity, "music_plist", fake);
        // Leaving and reopening reads the list again; with the earphone and the card's content
        // unchanged, the stored entries are expected.
        activity.onBackPressed();
        idle(500);
        openCard();
        assertEquals("[cached1, cached2, cached3]", names().toString());

        activity.onBackPressed();
        idle(500);
        // Renaming a file changes the card's content, so the cache is expected to be ignored and
        // the real names, now with d.mp3, to show.
        assertTrue(new File(card, "c.mp3").renameTo(new File(card, "d.mp3")));
        openCard();
        assertEquals("[a.wav, b.mp3, d.mp3]", names().toString());

        // The cache is stored again, but the saved device address is changed, so the cache belongs
        // to another earphone and is expected to be ignored.
        Preferences.storeComplexDataInPreference(activity, "music_plist", fake);
        Preferences.setPreferences(activity, "key_device_address", "00:00:00:00:00:01");
        activity.onBackPressed();
        idle(500);
        openCard();
        assertEquals("[a.wav, b.mp3, d.mp3]", names().toString());
    }

    @Test
    public void folderPlayListIsCachedToo() throws Exception {
        write(new File(card, "Run/x.mp3"), new byte[1600]);
        write(new File(card, "Run/y.mp3"), new byte[1600]);
        connect();
        // The mode and fragment are set directly on the activity, and the list is expected to hold
        // only the Run folder's two files.
        activity.setMode(11);
        idle(500);
        // The second pass must show the same names on reload, and "Run_length" is expected to hold
        // the count 2 afterward.
        for (int i = 0; i < 2; i++) {
            activity.replaceFragment("cardmusic", true);
            idle(1000);
            assertEquals("[x.mp3, y.mp3]", names().toString());
            activity.onBackPressed();
            idle(500);
        }
        assertEquals(2, Preferences.getPreferences(activity, "Run_length", 0));
    }

    @Test
    public void longPlayListLoadsInChunks() throws Exception {
        // t10 to t21 add 12 files to the three at the card's root, 15 in all, so the last at index
        // 14 is t21.mp3 once every chunk has loaded.
        for (int i = 10; i < 22; i++) {
            write(new File(card, "t" + i + ".mp3"), new byte[1600]);
        }
        connect();
        openCard();
        assertEquals(15, names().size());
        assertEquals("t21.mp3", names().get(14));
        assertEquals("Card music(1/15)", title().toString());
    }

    @Test
    public void recordButtonShowsTheRecordings() {
        connect();
        // The record button is expected to switch to mode 10 and list the RECORD folder, which
        // holds only rec1.wav.
        tap(R.id.recordPlayButton);
        idle(1000);
        assertEquals(10, activity.getCurrentMode());
        assertEquals("[rec1.wav]", names().toString());
    }

    @Test
    public void eqChoiceGoesToTheEarphone() {
        connect();
        openCard();
        tap(R.id.musicEQButton);
        // The chosen index is stored as soon as the item is tapped, before the positive button
        // confirms it; item 2 is expected to be named Pop.
        dialogItem(2);
        idle(500);
        assertEquals(2, Preferences.getPreferences(activity, "linein_equalizer_type", 0));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pop", ShadowToast.getTextOfLatestToast());
    }

    private List<Switch> switches(DAESettingDialog dialog) {
        // The dialog's list is taken as the first child of its custom content area.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        List<Switch> switches = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row each call, so calling switches()
            // again shows the state the dialog keeps, not just the old row object.
            switches.add((Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.settingSwitch));
        }
        return switches;
    }

    @Test
    public void effectsDialogSendsTheOptionByte() {
        connect();
        // 0xB3 is stored as the current effects value; the six switches are expected to open as
        // on, on, on, on, off, on.
        Preferences.setPreferences(activity, "key_dae_type", 0xB3);
        DAESettingDialog dialog = new DAESettingDialog(activity, activity.getBluzManager());
        dialog.show();
        idle(100);
        List<Switch> switches = switches(dialog);
        boolean[] checked = new boolean[switches.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = switches.get(i).isChecked();
        }
        assertArrayEquals(new boolean[]{true, true, true, true, false, true}, checked);
        // Turning on the fifth switch and confirming should store 0xF3, which differs from 0xB3
        // only in bit 0x40.
        switches.get(4).toggle();
        // the rows bound again keep the change
        assertTrue(switches(dialog).get(4).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Both sides are cut to a byte, so the comparison holds whether or not the stored int is
        // sign-extended.
        assertEquals((byte) 0xF3, (byte) (int) (Integer) Preferences.getPreferences(activity, "key_dae_type", 0));

        // A new dialog reads the stored value again, so the fifth switch is expected to open on.
        DAESettingDialog again = new DAESettingDialog(activity, activity.getBluzManager());
        again.show();
        idle(100);
        assertTrue(switches(again).get(4).isChecked());
    }

    @Test
    public void phoneCallLeavesCardMusic() {
        connect();
        openCard();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call state is expected to take the app out of card music and back to the Sport
        // screen.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        idle(500);
        assertEquals("Sport", title().toString());
    }
}
