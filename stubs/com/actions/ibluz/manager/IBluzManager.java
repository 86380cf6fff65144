/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves. See
 * README.md.
 */
package com.actions.ibluz.manager;

public interface IBluzManager {
    IMusicManager getMusicManager(BluzManagerData.OnManagerReadyListener listener);
}
