/*
 * Fills a ListView from the Peripheral list it is given, one item_le_device row per device. It
 * keeps that list itself, not a copy, so changes made by the caller show on the next redraw.
 */
package com.dravotro.android.sallyrpm.tests.blue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bluetoothlibrary.entity.Peripheral;
import com.dravotro.android.sallyrpm.R;

import java.util.ArrayList;

/**
 * ListView adapter showing each found Peripheral's Bluetooth name, serial and address in an
 * item_le_device row.
 */
public class LeDeviceListAdapter extends BaseAdapter {
    private ArrayList<Peripheral> mLeDevices;
    private LayoutInflater mInflator;
    private Activity mContext;

    public LeDeviceListAdapter(Activity c,
                               ArrayList<Peripheral> Devices) {
        super();
        mContext = c;
        mLeDevices = Devices;
        mInflator = mContext.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Peripheral getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the row's position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated once and its three TextViews are cached in the tag; a recycled row
        // reuses that holder and only its texts change.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflator.inflate(R.layout.item_le_device, viewGroup, false);

            viewHolder.deviceName = view.findViewById(R.id.le_device_name);
            viewHolder.deviceSn = view.findViewById(R.id.le_device_sn);
            viewHolder.deviceAddress = view.findViewById(R.id.le_device_address);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Peripheral device = mLeDevices.get(i);

        String name = device.getBluetooth();
        // A device with a null or empty Bluetooth name is shown with the blue_unknown_device text.
        if (name == null || name.equals("")) {
            name = mContext.getString(R.string.blue_unknown_device);
        }
        viewHolder.deviceName.setText(name);
        // The serial is put into the blue_device_sn format string.
        viewHolder.deviceSn.setText(mContext.getString(R.string.blue_device_sn, device.getPreipheralSN()));
        viewHolder.deviceAddress.setText(device.getPreipheralMAC());

        return view;
    }

    class ViewHolder {
        TextView deviceName, deviceSn, deviceAddress;
    }

}
