/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves: the
 * earphone's music card. See README.md.
 */
package com.actions.ibluz.manager;

public interface IMusicManager {
    int getPListSize();

    void getPList(int start, int count, BluzManagerData.OnPListEntryReadyListener listener);

    void setPList(short[] order);

    void select(int index);

    void play();

    void pause();

    void next();

    void previous();

    void setLoopMode(int loop);

    int getCurrentPosition();

    int getDuration();

    void getLyric(BluzManagerData.OnLyricEntryReadyListener listener);

    void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener);

    void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener);
}
