// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): a stored reading.
package com.example.bluetoothlibrary.entity;

/**
 * One blood pressure reading synchronised from the cuff's memory.
 */
public class SycnBp {
    private int sys;
    private int dia;
    private int hr;
    private String time;

    public int getSys() {
        return sys;
    }

    public int getDia() {
        return dia;
    }

    public int getHr() {
        return hr;
    }

    public String getTime() {
        return time;
    }
}
