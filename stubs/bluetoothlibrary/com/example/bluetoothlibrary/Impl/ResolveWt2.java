// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): WT2 thermometer parser.
package com.example.bluetoothlibrary.Impl;

import android.content.Context;

import com.example.bluetoothlibrary.BluetoothLeClass;
import com.example.bluetoothlibrary.Config;

/**
 * The WT2 thermometer serves no job of this app: the parser reads nothing and reports nothing.
 */
public class ResolveWt2 {
    private OnWt2DataListener onWt2DataListener;

    public void setOnWt2DataListener(OnWt2DataListener listener) {
        onWt2DataListener = listener;
    }

    public void calculateData_WT2(byte[] data, BluetoothLeClass ble, Context context, Config config) {
    }

    public interface OnWt2DataListener {
        void setUnbalanceTemp(Double temp);

        void setBanlaceTemp(Double temp, int battery);

        void setWt2ver(String version);

        void onsycnResult(String result);
    }
}
