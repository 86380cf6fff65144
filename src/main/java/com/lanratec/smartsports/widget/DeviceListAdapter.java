/*
 * Binds a caller-owned list of Bluetooth device entries to RecyclerView rows. Each row shows a
 * name or address, an optional model image, a status text and a state button. The adapter has no
 * methods that change the list, so the caller edits it and notifies the adapter itself. Row and
 * button taps go to listeners set together through setOnItemClickListener, with the position from
 * the last bind as the index.
 */
package com.lanratec.smartsports.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratec.smartsports.R;

import java.util.List;

public class DeviceListAdapter extends  RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    private List<BluetoothDeviceEntry> mDeviceList;
    private OnItemClickListener mOnItemClickListener;
    private OnBluetoothStateButtonClickListener mOnStateButtonClickListener;
    private Context mContext;
    /**
     * Pairs a device with an integer status code; onBindViewHolder uses that code to choose the
     * status text and the button icon.
     */
    public static class BluetoothDeviceEntry {
        public int status;
        public BluetoothDevice device;

        public BluetoothDeviceEntry(BluetoothDevice newDevice, int newStatus) {
            this.status = newStatus;
            this.device = newDevice;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof BluetoothDeviceEntry) {
                BluetoothDeviceEntry entry = (BluetoothDeviceEntry) o;
                result = device.equals(entry.device);
            }

            return result;
        }
    }


    public DeviceListAdapter(Context context, List<BluetoothDeviceEntry> devices){
        mContext = context;
        // The list is kept by reference, so binding and getItemCount read its current contents.
        mDeviceList = devices;
    }

    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent without attaching, so the row's XML layout parameters apply
        // under the RecyclerView.
        View v=inflater.inflate(R.layout.bluetoothdevice_item,parent,false);
        ViewHolder viewHolder=new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The position at bind time is stored as a tag and read back on click, so the reported
        // index is the one from the last bind.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, (int)v.getTag());
                }
            }
        });

        holder.stateButton.setTag(position);
        holder.stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStateButtonClickListener != null) {
                    mOnStateButtonClickListener.onButtonClick(v, (int)v.getTag());
                }
            }
        });

        BluetoothDeviceEntry entry = mDeviceList.get(position);
        // Devices with a null or empty name show their hardware address and no image.
        if(entry.device.getName() == null || entry.device.getName().isEmpty()) {
            holder.deviceImage.setVisibility(View.GONE);
            holder.bluetoothDeviceName.setText(entry.device.getAddress());
        } else {
            // The image comes from the first name substring that matches, checked in this order; a
            // name that matches none hides the image.
            if(entry.device.getName().contains("NOBLE-M700")  ||
                    entry.device.getName().contains("mifo_i2") || entry.device.getName().contains("J2")
                    ||entry.device.getName().contains("mifo_J2") || entry.device.getName().contains("Lion Bolton Effect") ) {
                holder.deviceImage.setVisibility(View.VISIBLE);
                holder.deviceImage.setImageResource(R.mipmap.mifo_i2) ;
            } else if (entry.device.getName().contains("mifo_F0")) {
                holder.deviceImage.setVisibility(View.VISIBLE);
                holder.deviceImage.setImageResource(R.mipmap.mifo_f0) ;
            } else if (entry.device.getName().contains("ER-J2")) {
                holder.deviceImage.setVisibility(View.VISIBLE);
                holder.deviceImage.setImageResource(R.mipmap.er_j2);
            } else if (entry.device.getName().contains("H3")) {
                holder.deviceImage.setVisibility(View.VISIBLE);
                holder.deviceImage.setImageResource(R.mipmap.h3);
            }  else {
                holder.deviceImage.setVisibility(View.GONE);
            }
            holder.bluetoothDeviceName.setText(entry.device.getName());
        }

        // Statuses 1, 2 and 12 share the connecting text, 3 shows disconnect, 5 shows pairing and
        // 11 shows connected; any other value leaves the text unchanged.
        switch (entry.status) {
            case 1:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;

            case 2:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;

            case 3:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_disconnect);
                break;

            case 5:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_pairing);
                break;

            case 11:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connected);
                break;

            case 12:
                holder.bluetoothDeviceState.setText(R.string.fragment_connect_device_state_connecting);
                break;

            default:
                break;
        }

        // Only status 11 gets the ico_blue icon; every other status, including unlisted ones, gets
        // ico_blue_d.
        if(entry.status == 11) {
            holder.stateButton.setImageResource(R.mipmap.ico_blue);
        } else{
            holder.stateButton.setImageResource(R.mipmap.ico_blue_d);
        }
    }

    @Override
    public int getItemCount() {
        // The constructor must receive a non-null list, since its size is read here.
        return mDeviceList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView deviceImage;
        private TextView bluetoothDeviceName;
        private TextView bluetoothDeviceState;
        private ImageButton stateButton;
        public ViewHolder(View itemView) {
            super(itemView);
            deviceImage = (ImageView)itemView.findViewById(R.id.bluetoothImageView);
            bluetoothDeviceName = (TextView) itemView.findViewById(R.id.bluetoothDeviceName);
            bluetoothDeviceState = (TextView) itemView.findViewById(R.id.bluetoothDeviceState);
            stateButton = (ImageButton) itemView.findViewById(R.id.stateImageButton);
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public static interface OnBluetoothStateButtonClickListener {
        public void onButtonClick(View view, int position);
    }

    /**
     * Sets both listeners at once; passing null for either stops forwarding for that tap, because
     * the click handlers check for null.
     */
    public void setOnItemClickListener(OnItemClickListener clickListener, OnBluetoothStateButtonClickListener buttOnClickListener) {
        this.mOnItemClickListener = clickListener;
        this.mOnStateButtonClickListener = buttOnClickListener;
    }
}
