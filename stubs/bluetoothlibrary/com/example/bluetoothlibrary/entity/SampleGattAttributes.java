// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): the cuffs' GATT UUIDs.
package com.example.bluetoothlibrary.entity;

/**
 * UUIDs in the lowercase text of UUID.toString(), as ViewTest compares them.
 * <p>
 * BLT_WBP cuff: vendor service fbb0; the cuff sends its frames on fbb1 (notify, read) and takes
 * the app's frames on fbb2 (write). AL_WBP cuff: the standard Blood Pressure service 0x1810 with
 * Blood Pressure Measurement 0x2A35 (indicate, also the stored readings), Intermediate Cuff
 * Pressure 0x2A36 (notify), and the cuff's command characteristic fbb2 (notify, write), on which
 * it sends its connect request and takes the answer; battery level 0x2A19 of the Battery service
 * 0x180F.
 */
public class SampleGattAttributes {
    public static String SeviceIDfbb0 = "0000fbb0-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDfbb1 = "0000fbb1-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDfbb2 = "0000fbb2-0000-1000-8000-00805f9b34fb";

    public static String SeviceIDfbb0_ALi = "00001810-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDfbb2_ALi = "0000fbb2-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDRealTime_ALi = "00002a36-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDBattery_ALi = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String GetCharacteristicIDHistoryData_ALi = "00002a35-0000-1000-8000-00805f9b34fb";
}
