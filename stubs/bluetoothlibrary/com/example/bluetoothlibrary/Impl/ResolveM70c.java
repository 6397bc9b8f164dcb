// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): M70C oximeter parser.
package com.example.bluetoothlibrary.Impl;

import java.util.Vector;

/**
 * The M70C oximeter serves no job of this app: the parser reads nothing and reports nothing.
 */
public class ResolveM70c {
    private OnM70cDataListener onM70cDataListener;

    public void setOnM70cDataListener(OnM70cDataListener listener) {
        onM70cDataListener = listener;
    }

    public void calculateData_M70c(String hex) {
    }

    public interface OnM70cDataListener {
        void setSPO2Value(int spo2);

        void setHeartRateValue(int heartRate);

        void setPI(Float pi);

        void setRespValue(int respValue);

        void setbattery(String battery);

        void setMain(String main);

        void setSub(String sub);

        void setSPo2ValuesPIValues(Vector<Integer> spo2Values, Vector<Integer> piValues);
    }
}
