// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): WT1 thermometer parser.
package com.example.bluetoothlibrary.Impl;

import android.content.Context;

import com.example.bluetoothlibrary.BluetoothLeClass;
import com.example.bluetoothlibrary.Config;

/**
 * The WT1 thermometer serves no job of this app: the parser reads nothing and reports nothing.
 */
public class ResolveWt1 {
    private OnWt1DataListener onWt1DataListener;

    public void setOnWt1DataListener(OnWt1DataListener listener) {
        onWt1DataListener = listener;
    }

    public void calculateData_WT1(byte[] data, BluetoothLeClass ble, Context context, Config config) {
    }

    public interface OnWt1DataListener {
        void setTemp(Double temp);

        void ontempState(int state);

        void onBTBattery(String battery);

        void onVersion(String version);

        void onTime(String time);

        void onsycnResult(float temp, String tempID);

        void onSycnState(int total, int currentCount, String tag);

        void ontotal(int total);
    }
}
