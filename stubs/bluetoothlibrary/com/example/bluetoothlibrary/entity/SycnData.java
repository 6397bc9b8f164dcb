// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): a stored temperature.
package com.example.bluetoothlibrary.entity;

/**
 * One temperature synchronised from a thermometer, with its id.
 */
public class SycnData {
    private String temp;
    private String tempID;

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getTempID() {
        return tempID;
    }

    public void setTempID(String tempID) {
        this.tempID = tempID;
    }
}
