/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves: the
 * listener interfaces and data classes of the earphone's manager. See README.md.
 */
package com.actions.ibluz.manager;

import java.io.Serializable;
import java.util.List;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnGlobalUIChangedListener {
        void onEQChanged(int type);

        void onBatteryChanged(int battery, boolean charge);

        void onVolumeChanged(int volume, boolean mute);

        void onModeChanged(int mode);
    }

    public interface OnDAEChangedListener {
        void onDAEModeChanged(int modeIndex);

        void onDAEOptionChanged(byte type);
    }

    public interface OnSportsStatusArrivedListener {
        void onSportsStatusArrived(boolean onoff, int step, int heartrate, int time);
    }

    public interface OnCustomCommandListener {
        void onReady(int event_id, int size, int result, byte[] data);
    }

    public interface OnPListEntryReadyListener {
        void onReady(List<PListEntry> entry);
    }

    public interface OnLyricEntryReadyListener {
        void onReady(byte[] buffer);
    }

    public interface OnMusicEntryChangedListener {
        void onChanged(MusicEntry entry);
    }

    public interface OnMusicUIChangedListener {
        void onLoopChanged(int loop);

        void onStateChanged(int state);
    }

    /** The figures that the earphone speaks each kilometre. */
    public static class EarphoneBroadcastData {
        public int lastKiloTime;
        public int totalDistance;
        public int totalTime;
    }

    /** A folder of the music card, played in the mode given by value. */
    public static class FolderEntry {
        public String name;
        public int value;
    }

    public static class MusicEntry {
        public int index;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String name;
        public String mimeType;
        public boolean lyric;
    }

    public static class PListEntry implements Serializable {
        public int index;
        public String name;

        @Override
        public String toString() {
            return index + ":" + name;
        }
    }
}
