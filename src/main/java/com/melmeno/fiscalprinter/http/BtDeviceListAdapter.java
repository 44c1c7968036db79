/*
 * Turns a list of BluetoothDevice objects into rows showing each device's name and hardware
 * address, and uses the same row for the collapsed view and the dropdown list.
 */
package com.melmeno.fiscalprinter.http;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BtDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    private LayoutInflater mInflater;

    public BtDeviceListAdapter(Activity activity, int layoutId, int textViewResourceId, List<BluetoothDevice> items) {
        super(activity, layoutId, textViewResourceId, items);
        mInflater = activity.getLayoutInflater();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothDevice btDevice = getItem(position);
        // A new row is inflated on every call and convertView is never reused; with a null root
        // the attach flag has no effect, so the row comes back unattached.
        View view = mInflater.inflate(R.layout.bluetooth_device_item, null, true);

        ((TextView) view.findViewById(R.id.tvDeviceName)).setText(btDevice.getName());
        ((TextView) view.findViewById(R.id.tvDeviceMac)).setText(btDevice.getAddress());

        return view;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

}
