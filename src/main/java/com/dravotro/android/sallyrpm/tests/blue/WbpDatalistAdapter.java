/*
 * Fills a ListView from the SycnBp list it is given, one item_wbp_data row per reading: systolic
 * and diastolic in blue_wbp_pressure, heart rate in blue_wbp_pulse, and the time as the reading
 * gives it. It keeps the list passed in, not a copy.
 */
package com.dravotro.android.sallyrpm.tests.blue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bluetoothlibrary.entity.SycnBp;
import com.dravotro.android.sallyrpm.R;

import java.util.ArrayList;

/**
 * ListView adapter showing each SycnBp's pressure, pulse and time in an item_wbp_data row.
 */
public class WbpDatalistAdapter extends BaseAdapter {
    private ArrayList<SycnBp> mBps;
    private LayoutInflater mInflator;
    private Activity mContext;

    public WbpDatalistAdapter(Activity c,
                              ArrayList<SycnBp> bps) {
        super();
        mContext = c;
        mBps = bps;
        mInflator = mContext.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mBps.size();
    }

    @Override
    public SycnBp getItem(int i) {
        return mBps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the row's position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated once and its TextViews are cached in the tag; a recycled row
        // reuses that holder.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflator.inflate(R.layout.item_wbp_data, viewGroup, false);

            viewHolder.pressure = view.findViewById(R.id.wbp_pressure);
            viewHolder.pulse = view.findViewById(R.id.wbp_pulse);
            viewHolder.time = view.findViewById(R.id.wbp_time);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SycnBp bp = mBps.get(i);

        // Systolic comes before diastolic, in that order, in the blue_wbp_pressure format string.
        viewHolder.pressure.setText(mContext.getString(R.string.blue_wbp_pressure, bp.getSys(), bp.getDia()));
        viewHolder.pulse.setText(mContext.getString(R.string.blue_wbp_pulse, bp.getHr()));
        viewHolder.time.setText(bp.getTime());

        return view;
    }

    class ViewHolder {
        TextView pressure, pulse, time;
    }

}
