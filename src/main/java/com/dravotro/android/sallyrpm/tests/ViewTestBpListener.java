/*
 * Receives the callbacks declared by ResolveWbp for a ViewTest screen. It forwards two of them to
 * the UI thread: a finished measurement becomes a ShowResultRunnable, and an error becomes a
 * ShowErrorRunnable. Measurement progress, real-time pressure and device state are only logged,
 * and the sync, time and user callbacks do nothing.
 */
package com.dravotro.android.sallyrpm.tests;

import android.util.Log;
import android.widget.Toast;

import com.example.bluetoothlibrary.entity.SycnBp;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.utils.ResolveWbp;

import java.util.ArrayList;

import org.json.JSONObject;

class ViewTestBpListener implements ResolveWbp.OnWBPBAliDataListener {

    final ViewTest viewTest;

    ViewTestBpListener(ViewTest viewTest){
        this.viewTest = viewTest;
    }
    @Override
    public void onSycnBp(ArrayList<SycnBp> sycnBps) {

    }

    @Override
    public void onMeasurementBp(int i) {
            Log.e("viewTest",i+"=apap");
    }
    @Override
    public void onMeasurementfin(int sys, int dia, int pulse, Boolean isSycn) {

            try {
                // Keys are sys, dys and pulse. For example, 120/80 at 72 gives a JSON object
                // holding sys 120, dys 80 and pulse 72, with key order not fixed.
                JSONObject json = new JSONObject();
                json.put("sys", sys);
                json.put("dys", dia);
                json.put("pulse", pulse);

                String readings = json.toString();
                // Posted with runOnUiThread because ShowResultRunnable works with dialogs and the
                // screen's views.
                viewTest.runOnUiThread(new ShowResultRunnable(this, sys, dia, pulse, readings));
            } catch (Exception e) {
                Log.e("viewTest", e.toString());
                Toast.makeText(viewTest.getApplicationContext(), viewTest.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }


    }

    @Override
    public void onState(int battery, String bleState, String version, String devState) {
            Log.e("bleState.............","" + bleState);
            Log.e("btbattey.............","" + battery);
            Log.e("devState.............","" + devState);
            Log.e("version.............","" + version);
    }

    @Override
    public void onErroer(Object error) {
        // Only an error equal to the string "0" is ignored. A different type, such as an Integer
        // 0, is not equal to that string and still opens the error dialog.
        if(!error.equals("0")) {
            viewTest.runOnUiThread(new ShowErrorRunnable(this, error));
        }

    }

    @Override
    public void onRealTime(int pressure) {
        Log.e("viewTest",pressure+"-bp");
    }

    @Override
    public void onTime(String s) {

    }

    @Override
    public void onUser(int i) {

    }
}
