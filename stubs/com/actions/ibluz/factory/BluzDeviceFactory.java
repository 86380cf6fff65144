/*
 * Stand-in for the earphone maker's SDK (com.actions.ibluz), which no registry serves. It
 * simulates one earphone: discovery lists the devices paired with the phone, and connecting to
 * one of them connects to the simulated earphone. See README.md for its settings.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BluzDeviceFactory {
    private static final String TAG = "BluzDeviceFactory";

    /** How long the simulated earphone takes to answer, in milliseconds. */
    private static final long LATENCY = 50;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static IBluzDevice getDevice(Context context) {
        return new Device();
    }

    /** Runs a callback on the main thread after the earphone's answer time. */
    public static void post(Runnable callback, long delay) {
        sHandler.postDelayed(callback, LATENCY + delay);
    }

    public static void cancel(Runnable callback) {
        sHandler.removeCallbacks(callback);
    }

    /**
     * The earphone's starting state: the system property earphone.KEY, else KEY in the properties
     * file that the system property earphone.settings names, else the default.
     */
    public static String setting(String key, String defaultValue) {
        String value = System.getProperty("earphone." + key);
        String file = System.getProperty("earphone.settings");
        if (value == null && file != null) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
                value = properties.getProperty(key);
            } catch (IOException e) {
                Log.w(TAG, "settings not read: " + e);
            }
        }
        return value != null ? value.trim() : defaultValue;
    }

    private static class Device implements IBluzDevice {
        private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        private OnConnectionListener mConnectionListener;
        private OnDiscoveryListener mDiscoveryListener;
        private BluetoothDevice mConnected;

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            mConnectionListener = listener;
        }

        @Override
        public void setOnDiscoveryListener(OnDiscoveryListener listener) {
            mDiscoveryListener = listener;
        }

        @Override
        public boolean isEnabled() {
            return mAdapter != null && mAdapter.isEnabled();
        }

        @Override
        public boolean enable() {
            return isEnabled() || (mAdapter != null && mAdapter.enable());
        }

        @Override
        public void startDiscovery() {
            post(new Runnable() {
                @Override
                public void run() {
                    OnDiscoveryListener listener = mDiscoveryListener;
                    if (listener == null || !isEnabled()) {
                        return;
                    }
                    listener.onDiscoveryStarted();
                    for (BluetoothDevice device : mAdapter.getBondedDevices()) {
                        listener.onFound(device);
                    }
                    listener.onDiscoveryFinished();
                }
            }, 0);
        }

        @Override
        public void connect(final BluetoothDevice device) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mConnected != null || !isEnabled()) {
                        return;
                    }
                    mConnected = device;
                    if (mDiscoveryListener != null) {
                        // 11: connected
                        mDiscoveryListener.onConnectionStateChanged(device, 11);
                    }
                    if (mConnectionListener != null) {
                        mConnectionListener.onConnected(device);
                    }
                }
            }, 0);
        }

        @Override
        public void disconnect(final BluetoothDevice device) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mConnected == null || !mConnected.equals(device)) {
                        return;
                    }
                    mConnected = null;
                    if (mDiscoveryListener != null) {
                        // 3: disconnected
                        mDiscoveryListener.onConnectionStateChanged(device, 3);
                    }
                    if (mConnectionListener != null) {
                        mConnectionListener.onDisconnected(device);
                    }
                }
            }, 0);
        }

        @Override
        public void retry(BluetoothDevice device) {
            connect(device);
        }

        @Override
        public BluetoothDevice getConnectedDevice() {
            return mConnected;
        }

        @Override
        public BluetoothDevice getConnectedA2dpDevice() {
            return mConnected;
        }

        @Override
        public void release() {
            mConnected = null;
            mConnectionListener = null;
            mDiscoveryListener = null;
        }
    }
}
