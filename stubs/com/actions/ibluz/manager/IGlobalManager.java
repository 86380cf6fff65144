/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves. See
 * README.md.
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IGlobalManager {
    void setSportsSetps(int steps, int timeSeconds);

    void setSportsOnOff(boolean on, int timeSeconds);

    void getSportsStatus();

    List<BluzManagerData.FolderEntry> getMusicFolderList();

    boolean isContentChanged();
}
