/*
 * Feeds the search dialog's ListView from scan results: addDevice appends a device only when no
 * equal one is held yet, and getView fills a recycled or newly inflated list_item row from the
 * device at that position. Nothing here ever clears or reorders the list, so a position keeps
 * naming the same device.
 */
package com.calnelio.cpcl_sample_code;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices that a scan finds, each once, in the search dialog: the name, and
 * the address in list_item_second.
 */
public class BleAdatper extends BaseAdapter {
    // MainActivity creates this in a field initializer, before the activity has a base context, so
    // the context is only used once rows are drawn.
    private final Context mContext;
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    public BleAdatper(Context context) {
        mContext = context;
    }

    /**
     * A scan reports the same device many times; BluetoothDevice equals by address.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as stable ids because devices are only appended, never removed or moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView is a row that ListView hands back for reuse, so inflating only when it is
        // null avoids a new view per row. attachToRoot false leaves attaching the row to ListView.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.list_item_first)).setText(device.getName());
        ((TextView) view.findViewById(R.id.list_item_second)).setText(device.getAddress());
        return view;
    }
}
