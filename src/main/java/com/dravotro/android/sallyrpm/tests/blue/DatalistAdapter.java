/*
 * Backs a ListView with SycnData entries from a caller-supplied list, showing each entry's
 * temperature ID and temperature value in a data_list row. getView inflates a row only when
 * ListView has none to reuse. It stores the row's two TextViews in a ViewHolder tag, so recycled
 * rows skip the lookups.
 */
package com.dravotro.android.sallyrpm.tests.blue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bluetoothlibrary.entity.SycnData;
import com.dravotro.android.sallyrpm.R;

import java.util.ArrayList;

public class DatalistAdapter extends BaseAdapter {
    private ArrayList<SycnData> mLeDevices;
    private LayoutInflater mInflator;
    private Activity mContext;

    public DatalistAdapter(Activity c,
                           ArrayList<SycnData> Devices) {
        super();
        mContext=c;
        mLeDevices = Devices;
        mInflator = mContext.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public SycnData getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the ID, so an entry's ID changes whenever items before it are added
        // or removed.
        return i;
    }



    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent means the layout params on the row's root element are
            // not applied.
            view = mInflator.inflate(R.layout.data_list, null);

            viewHolder.tempid = view.findViewById(R.id.temp_id);
            viewHolder.temp= view.findViewById(R.id.temp_sycn_value);

            view.setTag(viewHolder);
        } else {
            // A reused row always carries the tag set when it was first inflated, so the cast
            // finds the same two TextViews.
            viewHolder = (ViewHolder) view.getTag();
        }

        SycnData device = mLeDevices.get(i);

        viewHolder.temp.setText(device.getTemp());
        viewHolder.tempid.setText(device.getTempID());

        return view;
    }
    class ViewHolder {
        TextView tempid,temp;
    }

}
