// Stand-in for the cuff maker's Bluetooth SDK (com.example.bluetoothlibrary): its Application class.
package com.example.bluetoothlibrary;

import android.app.Application;
import android.os.Handler;

import com.example.bluetoothlibrary.entity.Peripheral;

/**
 * The app's Application (the manifest names it). Holds the connected peripheral, the screen's
 * handler and the values of the Ali cuff's handshake.
 */
public class Config extends Application {

    /**
     * True when the cuff measures a guest rather than its stored user.
     */
    public boolean isGuestMode = false;
    /**
     * Start code of the command frames, as hex text. The handshake answer appends "1E000000" to it
     * and parses the whole as one long.
     */
    public String startCodeStr = "00";
    /**
     * Session code from the cuff's last connect request, as hex text, echoed in the answer.
     */
    public String code = "00";

    private Peripheral connectPreipheral;
    private Handler myFragmentHandler;

    public Peripheral getConnectPreipheralOpsition() {
        return connectPreipheral;
    }

    public void setConnectPreipheralOpsition(Peripheral peripheral) {
        connectPreipheral = peripheral;
    }

    public Handler getMyFragmentHandler() {
        return myFragmentHandler;
    }

    public void setMyFragmentHandler(Handler handler) {
        myFragmentHandler = handler;
    }
}
