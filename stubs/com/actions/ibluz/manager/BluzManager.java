/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves. It
 * simulates the earphone's side: its state (mode, volume, EQ, effects, battery, a running sports
 * session and its pedometer, recorded sessions, the power-off timer) and its music card, whose
 * tracks are the audio files of a folder on this machine. See README.md for its settings.
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class BluzManager implements IBluzManager, IGlobalManager {
    private static final String TAG = "BluzManager";

    /** The custom commands that the earphone knows. */
    private static final int KEY_HISTORY = buildKey(3, 0x82);
    private static final int KEY_TIMER = buildKey(4, 0x83);
    private static final int KEY_CLEAR = buildKey(4, 0x85);
    /** The earphone keeps local time of UTC+8. */
    private static final int EARPHONE_ZONE_SECONDS = 8 * 3600;
    private static final int MODE_CARD = 1;
    private static final int MODE_RECORD = 10;
    private static final String RECORD_FOLDER = "RECORD";
    private static final String AUDIO = ".*\\.(mp3|wav|wma|flac|ogg|m4a|aac|ape)";

    /** The one simulated earphone: it keeps its state while the phone connects and disconnects. */
    private static Earphone sEarphone;

    private final Earphone mEarphone = earphone();
    private final IBluzDevice mDevice;
    private boolean mReleased;
    private BluzManagerData.OnGlobalUIChangedListener mGlobalListener;
    private BluzManagerData.OnDAEChangedListener mDAEListener;
    private BluzManagerData.OnSportsStatusArrivedListener mSportsListener;
    private BluzManagerData.OnCustomCommandListener mCustomListener;
    private MusicCard mMusicCard;

    private static class Earphone {
        int mode, volume = 8, maxVolume = 16, eq, daeMode, battery, cadence, heartRate;
        byte daeOption;
        boolean charging, foreground, sportsOn, playing;
        int steps, beginSeconds, track = 1, loop;
        long sportsSince, playSince, playedMillis;
        final List<int[]> records = new ArrayList<>();
        List<File> playList = new ArrayList<>();
        String contentSignature;
        Runnable powerOff;
        final File card;

        Earphone() {
            battery = Integer.parseInt(BluzDeviceFactory.setting("battery", "4"));
            charging = Boolean.parseBoolean(BluzDeviceFactory.setting("charging", "false"));
            cadence = Integer.parseInt(BluzDeviceFactory.setting("cadence", "120"));
            heartRate = Integer.parseInt(BluzDeviceFactory.setting("heartrate", "0"));
            String folder = BluzDeviceFactory.setting("card", null);
            card = folder == null ? null : new File(folder);
            contentSignature = signature(card);
        }

        int currentSteps() {
            return sportsOn ? steps + (int) ((System.currentTimeMillis() - sportsSince) * cadence / 60000) : steps;
        }

        int position() {
            return (int) (playedMillis + (playing ? System.currentTimeMillis() - playSince : 0));
        }
    }

    private static synchronized Earphone earphone() {
        if (sEarphone == null) {
            sEarphone = new Earphone();
        }
        return sEarphone;
    }

    public static int buildKey(int type, int command) {
        return (type << 8) | command;
    }

    public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener listener) {
        mDevice = device;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    private void post(final Runnable callback) {
        BluzDeviceFactory.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased) {
                    callback.run();
                }
            }
        }, 0);
    }

    public void release() {
        mReleased = true;
    }

    public void setForeground(boolean foreground) {
        mEarphone.foreground = foreground;
    }

    public void setSystemTime() {
        Log.d(TAG, "earphone time set to " + new java.util.Date());
    }

    public int getMaxVolume() {
        return mEarphone.maxVolume;
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
        mGlobalListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                if (mGlobalListener != null) {
                    mGlobalListener.onBatteryChanged(mEarphone.battery, mEarphone.charging);
                    mGlobalListener.onVolumeChanged(mEarphone.volume, mEarphone.volume == 0);
                    mGlobalListener.onModeChanged(mEarphone.mode);
                    mGlobalListener.onEQChanged(mEarphone.eq);
                }
            }
        });
    }

    public void setOnDAEChangedListener(BluzManagerData.OnDAEChangedListener listener) {
        mDAEListener = listener;
        reportDAE();
    }

    private void reportDAE() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mDAEListener != null) {
                    mDAEListener.onDAEModeChanged(mEarphone.daeMode);
                    mDAEListener.onDAEOptionChanged(mEarphone.daeOption);
                }
            }
        });
    }

    public void setOnSportsStatusArrivedListener(BluzManagerData.OnSportsStatusArrivedListener listener) {
        mSportsListener = listener;
    }

    public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
        mCustomListener = listener;
    }

    public void setVolume(final int volume) {
        mEarphone.volume = Math.max(0, Math.min(volume, mEarphone.maxVolume));
        post(new Runnable() {
            @Override
            public void run() {
                if (mGlobalListener != null) {
                    mGlobalListener.onVolumeChanged(mEarphone.volume, mEarphone.volume == 0);
                }
            }
        });
    }

    public void setMode(final int mode) {
        Earphone e = mEarphone;
        if (e.mode != mode) {
            e.mode = mode;
            e.playList = tracks(folderOf(mode));
            e.track = 1;
            e.playedMillis = 0;
            e.playing = !e.playList.isEmpty();
            e.playSince = System.currentTimeMillis();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mGlobalListener != null) {
                    mGlobalListener.onModeChanged(mode);
                }
                if (mMusicCard != null) {
                    mMusicCard.readyIfCardMode();
                }
            }
        });
    }

    public void setEQMode(final int type) {
        mEarphone.eq = type;
        post(new Runnable() {
            @Override
            public void run() {
                if (mGlobalListener != null) {
                    mGlobalListener.onEQChanged(type);
                }
            }
        });
    }

    public void setDAEOption(byte option) {
        mEarphone.daeOption = option;
        reportDAE();
    }

    @Override
    public void setSportsSetps(int steps, int timeSeconds) {
        mEarphone.steps = steps;
        mEarphone.beginSeconds = timeSeconds;
    }

    @Override
    public void setSportsOnOff(boolean on, int timeSeconds) {
        Earphone e = mEarphone;
        if (on && !e.sportsOn) {
            e.beginSeconds = timeSeconds;
            e.sportsSince = System.currentTimeMillis();
            e.sportsOn = true;
        } else if (!on && e.sportsOn) {
            int end = (int) (System.currentTimeMillis() / 1000);
            e.records.add(new int[]{e.currentSteps(), e.beginSeconds + EARPHONE_ZONE_SECONDS, end + EARPHONE_ZONE_SECONDS});
            e.sportsOn = false;
            e.steps = 0;
        }
    }

    @Override
    public void getSportsStatus() {
        post(new Runnable() {
            @Override
            public void run() {
                Earphone e = mEarphone;
                int steps = e.currentSteps();
                if (mSportsListener != null) {
                    mSportsListener.onSportsStatusArrived(e.sportsOn, steps, e.heartRate, e.beginSeconds);
                }
                if (e.sportsOn && mCustomListener != null) {
                    byte[] packet = new byte[12];
                    packet[0] = 1;
                    putLittleEndian(packet, 4, steps);
                    putLittleEndian(packet, 8, e.beginSeconds);
                    // the event of the sports-state packet
                    mCustomListener.onReady(buildKey(0x41, 0x81), packet.length, 0, packet);
                }
            }
        });
    }

    private static void putLittleEndian(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public void sendCustomCommand(final int key, int arg1, int arg2, byte[] data) {
        final Earphone e = mEarphone;
        if (key == KEY_HISTORY) {
            final byte[] reply = new byte[12 * e.records.size()];
            for (int i = 0; i < e.records.size(); i++) {
                for (int j = 0; j < 3; j++) {
                    putLittleEndian(reply, 12 * i + 4 * j, e.records.get(i)[j]);
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCustomListener != null) {
                        mCustomListener.onReady(key, reply.length, 0, reply);
                    }
                }
            });
        } else if (key == KEY_CLEAR) {
            e.records.clear();
        } else if (key == KEY_TIMER) {
            if (e.powerOff != null) {
                BluzDeviceFactory.cancel(e.powerOff);
                e.powerOff = null;
            }
            if (arg1 > 0) {
                e.powerOff = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "power-off timer ran out: the earphone turns off");
                        e.powerOff = null;
                        setSportsOnOff(false, 0);
                        mDevice.disconnect(mDevice.getConnectedDevice());
                    }
                };
                BluzDeviceFactory.post(e.powerOff, arg1 * 60000L);
            }
        }
    }

    public void sendEarphoneBroadcastData(BluzManagerData.EarphoneBroadcastData data) {
        Log.d(TAG, "earphone speaks: " + data.totalDistance / 1000.0 + " km in " + data.totalTime
                + " s, last kilometre " + data.lastKiloTime + " s");
    }

    @Override
    public List<FolderEntry> getMusicFolderList() {
        List<FolderEntry> folders = new ArrayList<>();
        File[] files = mEarphone.card == null ? null : mEarphone.card.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() && !file.getName().equals(RECORD_FOLDER)) {
                    FolderEntry entry = new FolderEntry();
                    entry.name = file.getName();
                    entry.value = MODE_RECORD + 1 + folders.size();
                    folders.add(entry);
                }
            }
        }
        return folders;
    }

    @Override
    public boolean isContentChanged() {
        String now = signature(mEarphone.card);
        boolean changed = !now.equals(mEarphone.contentSignature);
        mEarphone.contentSignature = now;
        if (changed) {
            mEarphone.playList = tracks(folderOf(mEarphone.mode));
        }
        return changed;
    }

    private static String signature(File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(file.getName()).append(file.length()).append(file.lastModified());
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                builder.append('/').append(signature(child));
            }
        }
        return builder.toString();
    }

    private File folderOf(int mode) {
        if (mEarphone.card == null || mode == MODE_CARD) {
            return mEarphone.card;
        }
        if (mode == MODE_RECORD) {
            return new File(mEarphone.card, RECORD_FOLDER);
        }
        for (FolderEntry folder : getMusicFolderList()) {
            if (folder.value == mode) {
                return new File(mEarphone.card, folder.name);
            }
        }
        return null;
    }

    private static List<File> tracks(File folder) {
        List<File> tracks = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(AUDIO)) {
                    tracks.add(file);
                }
            }
        }
        return tracks;
    }

    @Override
    public IMusicManager getMusicManager(BluzManagerData.OnManagerReadyListener listener) {
        mMusicCard = new MusicCard(listener);
        mMusicCard.readyIfCardMode();
        return mMusicCard;
    }

    private boolean isCardMode(int mode) {
        return mode == MODE_CARD || mode == MODE_RECORD || folderOf(mode) != null;
    }

    /** The music card: plays the tracks of the folder that belongs to the current mode. */
    private class MusicCard implements IMusicManager {
        private BluzManagerData.OnManagerReadyListener mReadyListener;
        private BluzManagerData.OnMusicUIChangedListener mUIListener;
        private BluzManagerData.OnMusicEntryChangedListener mEntryListener;
        private final Random mRandom = new Random();

        MusicCard(BluzManagerData.OnManagerReadyListener listener) {
            mReadyListener = listener;
        }

        void readyIfCardMode() {
            if (mReadyListener == null || !isCardMode(mEarphone.mode)) {
                return;
            }
            final BluzManagerData.OnManagerReadyListener listener = mReadyListener;
            mReadyListener = null;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady();
                    if (mUIListener != null) {
                        mUIListener.onLoopChanged(mEarphone.loop);
                        mUIListener.onStateChanged(mEarphone.playing ? 1 : 2);
                    }
                    reportEntry();
                }
            });
        }

        private File current() {
            List<File> list = mEarphone.playList;
            return mEarphone.track >= 1 && mEarphone.track <= list.size() ? list.get(mEarphone.track - 1) : null;
        }

        private File lyricOf(File track) {
            String name = track.getName();
            return new File(track.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".lrc");
        }

        private void reportEntry() {
            File track = current();
            if (track == null || mEntryListener == null) {
                return;
            }
            String name = track.getName();
            MusicEntry entry = new MusicEntry();
            entry.index = mEarphone.track;
            entry.name = name;
            entry.title = name.substring(0, name.lastIndexOf('.'));
            entry.artist = "";
            entry.album = track.getParentFile().getName();
            entry.genre = "";
            entry.mimeType = "audio/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            entry.lyric = lyricOf(track).isFile();
            mEntryListener.onChanged(entry);
        }

        private void setPlaying(boolean playing) {
            Earphone e = mEarphone;
            e.playedMillis = e.position();
            e.playSince = System.currentTimeMillis();
            e.playing = playing && current() != null;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mUIListener != null) {
                        mUIListener.onStateChanged(mEarphone.playing ? 1 : 2);
                    }
                }
            });
        }

        @Override
        public int getPListSize() {
            return mEarphone.playList.size();
        }

        @Override
        public void getPList(int start, int count, final BluzManagerData.OnPListEntryReadyListener listener) {
            final List<PListEntry> entries = new ArrayList<>();
            for (int i = start; i < start + count && i <= getPListSize(); i++) {
                PListEntry entry = new PListEntry();
                entry.index = i;
                entry.name = mEarphone.playList.get(i - 1).getName();
                entries.add(entry);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReady(entries);
                    }
                }
            });
        }

        @Override
        public void setPList(short[] order) {
            List<File> ordered = new ArrayList<>();
            for (short index : order) {
                ordered.add(mEarphone.playList.get(index - 1));
            }
            mEarphone.playList = ordered;
        }

        @Override
        public void select(int index) {
            if (index < 1 || index > getPListSize()) {
                return;
            }
            mEarphone.track = index;
            mEarphone.playedMillis = 0;
            setPlaying(true);
            post(new Runnable() {
                @Override
                public void run() {
                    reportEntry();
                }
            });
        }

        @Override
        public void play() {
            setPlaying(true);
        }

        @Override
        public void pause() {
            setPlaying(false);
        }

        @Override
        public void next() {
            int size = getPListSize();
            if (size > 0) {
                select(mEarphone.loop == 3 ? 1 + mRandom.nextInt(size) : mEarphone.track % size + 1);
            }
        }

        @Override
        public void previous() {
            int size = getPListSize();
            if (size > 0) {
                select(mEarphone.track == 1 ? size : mEarphone.track - 1);
            }
        }

        @Override
        public void setLoopMode(final int loop) {
            mEarphone.loop = loop;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mUIListener != null) {
                        mUIListener.onLoopChanged(loop);
                    }
                }
            });
        }

        /** How long the track has played; at its end the next track starts as the loop mode says. */
        @Override
        public int getCurrentPosition() {
            int position = mEarphone.position();
            if (mEarphone.playing && position >= getDuration()) {
                if (mEarphone.loop == 1) {
                    select(mEarphone.track);
                } else {
                    next();
                }
                return 0;
            }
            return position;
        }

        /** The track's length: from a WAV header, else its size at 128 kbit/s. */
        @Override
        public int getDuration() {
            File track = current();
            if (track == null) {
                return 0;
            }
            try (RandomAccessFile file = new RandomAccessFile(track, "r")) {
                byte[] header = new byte[44];
                file.readFully(header);
                int byteRate = (header[28] & 0xFF) | (header[29] & 0xFF) << 8 | (header[30] & 0xFF) << 16
                        | (header[31] & 0xFF) << 24;
                if (new String(header, 0, 4, "US-ASCII").equals("RIFF") && byteRate > 0) {
                    return (int) ((track.length() - 44) * 1000 / byteRate);
                }
            } catch (IOException e) {
                Log.d(TAG, "no WAV header: " + track);
            }
            return (int) (track.length() / 16);
        }

        @Override
        public void getLyric(final BluzManagerData.OnLyricEntryReadyListener listener) {
            File track = current();
            if (track == null || !lyricOf(track).isFile()) {
                return;
            }
            final byte[] lyric;
            try (RandomAccessFile file = new RandomAccessFile(lyricOf(track), "r")) {
                lyric = new byte[(int) file.length()];
                file.readFully(lyric);
            } catch (IOException e) {
                Log.w(TAG, "lyric not read: " + e);
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(lyric);
                }
            });
        }

        @Override
        public void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener) {
            mUIListener = listener;
        }

        @Override
        public void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener) {
            mEntryListener = listener;
        }
    }
}
