/*
 * Lists nearby Bluetooth devices through the IBluzDevice that MainActivity provides, and lets the
 * user connect, open the sport screen or disconnect. Each discovery run clears the list, seeds it
 * with the currently connected device and appends each named device that onFound reports. A run is
 * started from onResume, from the refresh menu item or by a delayed handler message.
 * Connection-state callbacks replace or add the matching entry, and for states 4 and 14 they retry
 * through reconnect, which keeps one counter capped by MAX_RECONNECT_TIMES. mDeviceList is the
 * adapter's data, so each change to it is followed by a notify call on mDeviceListAdapter.
 */
package com.lanratec.smartsports.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.factory.IBluzDevice;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.widget.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConnectFragment extends FirstBaseFragment{
    /**
     * Request code passed to startActivityForResult in onResume and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_ENABLE_BLUETOOTH = 0;
    private static final String TAG = ConnectFragment.class.getSimpleName();
    private MainActivity mMainActivity;
    private ProgressDialog mProgressDialog;

    private List<DeviceListAdapter.BluetoothDeviceEntry> mDeviceList;
    private DeviceListAdapter mDeviceListAdapter;
    private TextView noDeviceTxt;

    private RecyclerView recyclerView;
    private ImageView deviceImageV;
    private TextView deviceNameTxt;

    private AlertDialog mAlertDialog;
    /**
     * Starts false in onCreate and becomes true only when the user confirms the disconnect dialog.
     */
    private Boolean userOnDisconnect;
    private final static int MAX_RECONNECT_TIMES = 5;
    /**
     * One counter is shared by every device and by both failure states (4 and 14). A connection
     * (state 11) resets it, and so does running out of retries.
     */
    private int mReconnectTimes = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the host activity, so attaching to any other Activity type throws
        // ClassCastException; every later getBluzDevice, showVolumeBar and replaceFragment call
        // goes through this reference.
        mMainActivity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Created once here and handed to the adapter in onCreateView; later code changes it in
        // place and then calls the adapter's notify methods, so the field must not be reassigned.
        mDeviceList = new ArrayList<>();
        userOnDisconnect = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the refresh item appears.
        setHasOptionsMenu(true);
        mMainActivity.showVolumeBar(false);
        View rootView = inflater.inflate(R.layout.fragment_connect_layout, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        deviceImageV = (ImageView)rootView.findViewById(R.id.bluetoothImageView);
        noDeviceTxt = (TextView)rootView.findViewById(R.id.txt_noDevice);
        mDeviceListAdapter = new DeviceListAdapter(mMainActivity, mDeviceList);
        // Row clicks go to mOnDeviceClickListener and the per-row state button to
        // mStateButtonClick; both look up mDeviceList by the adapter position they receive.
        mDeviceListAdapter.setOnItemClickListener(mOnDeviceClickListener, mStateButtonClick);
        recyclerView.setAdapter(mDeviceListAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mMainActivity.setTitle(R.string.fragment_connect_title);
        // Clears the up arrow, its click listener and its icon, so this screen shows no navigation
        // button.
        mMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mMainActivity.getToolBar().setNavigationOnClickListener(null);
        mMainActivity.getToolBar().setNavigationIcon(null);
    }

    private void initDeviceList(){
        // Rebuilds the list with at most one entry. It uses the device from getConnectedDevice
        // with status 11, or, only if that is null, the device from getConnectedA2dpDevice with
        // status 1. With neither, the list stays empty.
        mDeviceList.clear();
        BluetoothDevice curDevice = mMainActivity.getBluzDevice().getConnectedDevice();
        if (curDevice != null) {
            Log.d(TAG, "connect device:" + curDevice.getName() + "  address:" + curDevice.getAddress());
            mDeviceList.add(new DeviceListAdapter.BluetoothDeviceEntry(curDevice, 11));
        }else{
            curDevice = mMainActivity.getBluzDevice().getConnectedA2dpDevice();
            if (curDevice != null) {
                Log.d(TAG, "connect a2dp device:" + curDevice.getName() + "  address:" + curDevice.getAddress());
                mDeviceList.add(new DeviceListAdapter.BluetoothDeviceEntry(curDevice, 1));
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The listener is registered before startDiscovery so that the started, found and finished
        // callbacks reach this fragment.
        if (mMainActivity.getBluzDevice().isEnabled()) {
            mMainActivity.getBluzDevice().setOnDiscoveryListener(mOnDiscoveryListener);
            Log.d(TAG, "onResume startDiscovery()");
            mMainActivity.getBluzDevice().startDiscovery();
        } else {
            Log.d(TAG, "request Bluetooth open");
            // With Bluetooth off, the system is asked to enable it and the answer arrives in
            // onActivityResult; when that screen closes, onResume runs again and starts discovery
            // if Bluetooth is now on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Closes the search dialog so it does not outlive the visible screen.
        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BLUETOOTH:
                // Refusing to enable Bluetooth leaves nothing to scan, so the fragment leaves
                // through the activity's back handling.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mMainActivity.onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Drops any pending delayed discovery so the handler does not start a scan after the
        // fragment is gone.
        mHandler.removeMessages(MESSAGE_START_DISCOVERY);
        dismissProgressDialog();
        dismissDialogShowSetting();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device_list, menu);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        // Refresh starts a discovery only while Bluetooth is on; returning false otherwise leaves
        // the click to the normal menu handling.
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (mMainActivity.getBluzDevice().isEnabled()) {
                    Log.d(TAG, "onMenuItemClick startDiscovery");
                    mMainActivity.getBluzDevice().startDiscovery();
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private final static int MESSAGE_START_DISCOVERY = 1;
    /**
     * Runs the delayed discovery that state 3 schedules, and checks again that the device exists
     * and Bluetooth is still on, since either may change during the one-second delay.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_START_DISCOVERY) {
                if (mMainActivity.getBluzDevice() != null &&
                        mMainActivity.getBluzDevice().isEnabled()) {
                    mMainActivity.getBluzDevice().startDiscovery();
                }
            }
        }
    };

    private IBluzDevice.OnDiscoveryListener mOnDiscoveryListener
            = new IBluzDevice.OnDiscoveryListener() {
        @Override
        public void onFound(BluetoothDevice device) {
            // A null device makes the no-device text visible instead of adding a row.
            if (device != null) {
                // The first result closes the search dialog if one is open.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                Log.d(TAG, "onFound name:" + device.getName() + "  address:" + device.getAddress());
                DeviceListAdapter.BluetoothDeviceEntry bluetoothDeviceEntry =
                        new DeviceListAdapter.BluetoothDeviceEntry(device, 3);
                // A found device is added with status 3 only if it reports a name and no equal
                // entry is listed yet; equality comes from BluetoothDeviceEntry's equals, so a
                // device already seeded by initDeviceList is matched there.
                if ((mDeviceList.indexOf(bluetoothDeviceEntry) == -1) && device.getName() != null) {
                    mDeviceList.add(bluetoothDeviceEntry);
                    mDeviceListAdapter.notifyItemInserted(mDeviceList.size() - 1);
                }
            } else {
                noDeviceTxt.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDiscoveryStarted() {
            Log.d(TAG, "onDiscoveryStarted");
            // initDeviceList clears the list as well; because every position may shift after
            // reseeding, notifyDataSetChanged redraws all rows.
            mDeviceList.clear();
            initDeviceList();
            mDeviceListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDiscoveryFinished() {
            Log.d(TAG,"onDiscoveryFinished");
            dismissProgressDialog();
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int state) {
            Log.d(TAG, "onConnectionStateChanged:" + state);
            Log.d(TAG, "device:" + device);
            if (device != null) {
                Log.d(TAG, "device name:" + device.getName());
                // Any state change cancels a pending delayed discovery, and only state 3 below
                // schedules a new one.
                mHandler.removeMessages(MESSAGE_START_DISCOVERY);
                DeviceListAdapter.BluetoothDeviceEntry bluetoothDeviceEntry =
                        new DeviceListAdapter.BluetoothDeviceEntry(device, state);
                // A connection starts a new round of retries for the next drop.
                if (state == 11) {
                    mReconnectTimes = 0;
                }
                // State 4 is shown as status 3 while a retry runs; once retries are used up, the
                // user gets the Bluetooth settings dialog and a connection-failed toast.
                if (state == 4) {
                    bluetoothDeviceEntry.status = 3;
                    if(!reconnect(device)){
                        showSetting();
                        Toast.makeText(mMainActivity, R.string.fragment_connect_message_connect_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                // State 14 is shown as status 1 during the retry; once retries are used up it
                // drops to status 3 with a data-connection failure toast, but no settings dialog.
                if(state == 14){
                    bluetoothDeviceEntry.status = 1;
                    if(!reconnect(device)){
                        bluetoothDeviceEntry.status = 3;
                        Toast.makeText(mMainActivity, R.string.fragment_connect_message_connect_data_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                // A listed device keeps its row and the new entry replaces it in place; an
                // unlisted device is appended and inserted at the end.
                if (mDeviceList.contains(bluetoothDeviceEntry)) {
                    int postion = mDeviceList.indexOf(bluetoothDeviceEntry);
                    Log.d(TAG,"change position:"+postion);
                    mDeviceList.set(postion,bluetoothDeviceEntry);
                    mDeviceListAdapter.notifyItemChanged(postion);
                } else {
                    mDeviceList.add(bluetoothDeviceEntry);
                    mDeviceListAdapter.notifyItemInserted(mDeviceList.size() - 1);
                }

                // State 3 schedules a new discovery one second later, but only while Bluetooth is
                // on.
                if(state == 3){
                    if (mMainActivity.getBluzDevice() != null &&
                            mMainActivity.getBluzDevice().isEnabled()) {
                        //Start discovery
                        mHandler.sendEmptyMessageDelayed(MESSAGE_START_DISCOVERY,1000);
                    }
                }
            }
        }
    };
    private DeviceListAdapter.OnItemClickListener mOnDeviceClickListener
            = new DeviceListAdapter.OnItemClickListener() {
        @Override public void onItemClick(View view, int postion) {
            // A status 11 row opens the sport fragment through replaceFragment; any other status
            // asks IBluzDevice to connect to that row's device.
            DeviceListAdapter.BluetoothDeviceEntry deviceEntry = mDeviceList.get(postion);
            if(deviceEntry.status == 11){
                mMainActivity.replaceFragment(FragmentFactory.FRAGMENT_SPORT,true);
            }else {
                mMainActivity.getBluzDevice().connect(deviceEntry.device);
            }
        }
    };

    private DeviceListAdapter.OnBluetoothStateButtonClickListener  mStateButtonClick = new DeviceListAdapter.OnBluetoothStateButtonClickListener() {
        @Override
        public void onButtonClick(View view, int Position) {
            // Only status 11 rows respond; the dialog asks for confirmation, only OK disconnects
            // and sets userOnDisconnect, and cancel just closes it.
            final DeviceListAdapter.BluetoothDeviceEntry bluetoothDeviceEntry = mDeviceList.get(Position);
            if (bluetoothDeviceEntry.status == 11) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.disconnect_dialog_title);
                dialog.setMessage(R.string.disconnect_dialog_msg);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mMainActivity.getBluzDevice().disconnect(bluetoothDeviceEntry.device);
                        userOnDisconnect = true;
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
        }
    };

    /**
     * Reconnect in case of unstable connection.
     * @param device The device to reconnect.
     * @return if the max times has not reached, with true,
     *         otherwise false.
     */
    private boolean reconnect(BluetoothDevice device){
        Log.d(TAG, "reconnect:" + device);
        boolean result = true;
        // On the two device models named in this check, the device is only disconnected; the
        // counter is not touched and true is returned, so these models never reach the failure
        // dialog or toasts.
        if (Build.MODEL.contains("Lenovo S939") || Build.MODEL.contains("Lenovo S898t+")) {
            mMainActivity.getBluzDevice().disconnect(device);
        } else {
            // Counter values 0 to 4 each call retry and then increment. Starting from 0, five
            // failures are retried. The sixth finds the counter at 5, resets it to 0 and returns
            // false, so the next failure begins a fresh round.
            if (mReconnectTimes < MAX_RECONNECT_TIMES) {
                mMainActivity.getBluzDevice().retry(device);
                mReconnectTimes++;
            } else {
                mReconnectTimes = 0;
                result = false;
            }
        }
        return result;
    }

    /**
     * Show search device dialog;
     */
    private void showProgressDialog() {
        Log.d(TAG, "showProgressDialog");
        // An open dialog is closed first so only one spinner shows and its reference is not lost.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(mMainActivity, R.style.MyTheme);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "onCancel");
            }
        });

        // No message text is set, so the dialog shows only the spinner.
        mProgressDialog.setMessage(null);
        mProgressDialog.show();
    }

    /**
     * Dismiss search device dialog
     */
    private void dismissProgressDialog() {
        // Nulling the field means later calls do nothing, so both onStop and onDestroy can call
        // this.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showSetting() {
        // Closes any earlier settings dialog so repeated failures do not stack dialogs.
        dismissDialogShowSetting();
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        builder.setTitle(R.string.dialog_title_info);
        builder.setMessage(R.string.dialog_show_setting_message);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_show_setting_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialogShowSetting();
                // Opens the system Bluetooth settings screen so the user can pair or connect there
                // by hand.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialogShowSetting();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void dismissDialogShowSetting() {
        // The null check and reset let the buttons and onDestroy each call this, with no effect
        // after the first call.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }
}
