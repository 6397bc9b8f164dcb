// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): its blood pressure listener.
package com.example.bluetoothlibrary.Impl;

import com.example.bluetoothlibrary.entity.SycnBp;

import java.util.ArrayList;

/**
 * Only the listener of the maker's blood pressure parser; the app parses the cuff itself
 * (com.dravotro.android.sallyrpm.utils.ResolveWbp) and reports through this interface.
 */
public class ResolveWbp {

    public interface OnWBPDataListener {
        void onMeasurementBp(int pressure);

        void onMeasurementfin(int sys, int dia, int pulse, Boolean isGuest);

        void onErroer(Object error);

        void onState(int battery, String bleState, String version, String devState);

        void onSycnBp(ArrayList<SycnBp> sycnBps);

        void onTime(String time);

        void onUser(int userId);
    }
}
