/*
 * Holds a single shared instance, created when the class loads, that stores the local Bluetooth
 * adapter's address; getInstance returns that instance.
 */
package com.lanratec.smartsports.data.history;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public class UniqueCode {
    private static final String TAG = UniqueCode.class.getSimpleName();

    private static UniqueCode sUniqueCode = new UniqueCode();

    private String uniqueCode;

    public UniqueCode() {
        // getDefaultAdapter returns null on devices without Bluetooth, which leave the code null.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        uniqueCode = adapter == null ? null : adapter.getAddress();
        Log.d(TAG, "UniqueCode:" + uniqueCode);
    }

    public static UniqueCode getInstance(){
        return sUniqueCode;
    }

}
