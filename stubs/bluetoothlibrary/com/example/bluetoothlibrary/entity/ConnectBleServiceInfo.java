// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): the GATT layout of a cuff.
package com.example.bluetoothlibrary.entity;

import java.util.Arrays;

/**
 * Which service and characteristics a cuff uses, and the descriptor value that switches its
 * updates on (notification or indication). BluetoothLeClass.setCharacteristicNotification reads
 * the service, the command characteristic (charateUUID) and the descriptor value.
 */
public class ConnectBleServiceInfo {
    private String deviceName;
    private String serviceUUID;
    private String charateUUID;
    private String charateReadUUID;
    private String charateALiRealTimeUUID;
    private String charateALiBatteryUUID;
    private String charateALiHistoryDataUUID;
    private byte[] conectModel;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getCharateUUID() {
        return charateUUID;
    }

    public void setCharateUUID(String charateUUID) {
        this.charateUUID = charateUUID;
    }

    public String getCharateReadUUID() {
        return charateReadUUID;
    }

    public void setCharateReadUUID(String charateReadUUID) {
        this.charateReadUUID = charateReadUUID;
    }

    public void setCharateALiRealTimeUUID(String charateALiRealTimeUUID) {
        this.charateALiRealTimeUUID = charateALiRealTimeUUID;
    }

    public void setCharateALiBatteryUUID(String charateALiBatteryUUID) {
        this.charateALiBatteryUUID = charateALiBatteryUUID;
    }

    public void setCharateALiHistoryDataUUID(String charateALiHistoryDataUUID) {
        this.charateALiHistoryDataUUID = charateALiHistoryDataUUID;
    }

    public byte[] getConectModel() {
        return conectModel;
    }

    public void setConectModel(byte[] conectModel) {
        this.conectModel = conectModel;
    }

    @Override
    public String toString() {
        return "ConnectBleServiceInfo{deviceName=" + deviceName + ", serviceUUID=" + serviceUUID
                + ", charateUUID=" + charateUUID + ", charateReadUUID=" + charateReadUUID
                + ", conectModel=" + Arrays.toString(conectModel) + "}";
    }
}
