/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves: the
 * connection to one simulated earphone. See README.md.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    interface OnDiscoveryListener {
        void onFound(BluetoothDevice device);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onConnectionStateChanged(BluetoothDevice device, int state);
    }

    void setOnConnectionListener(OnConnectionListener listener);

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    boolean isEnabled();

    boolean enable();

    void startDiscovery();

    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    void retry(BluetoothDevice device);

    BluetoothDevice getConnectedDevice();

    BluetoothDevice getConnectedA2dpDevice();

    void release();
}
