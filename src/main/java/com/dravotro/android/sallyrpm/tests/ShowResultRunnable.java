/*
 * Runs on the UI thread once a blood-pressure measurement finishes. It dismisses the screen's
 * current dialog and records that data arrived. When all three values are non-zero, it speaks them
 * and asks whether to save. The readings string built by ViewTestBpListener is passed on to
 * SaveReadingRunnable only on confirm; CancelSaveListener just closes the prompt.
 */
package com.dravotro.android.sallyrpm.tests;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.R;

class ShowResultRunnable implements Runnable{
    final ViewTestBpListener listener;
    final int sys ;
    final int dia;
    final int pulse;
    final String readings;

    ShowResultRunnable(ViewTestBpListener listener, int sys, int dia, int pulse, String readings){
        this.listener = listener;
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        this.readings = readings;

    }

    @Override
    public void run() {
        // Requires ViewTest.dialog to be set already, since it is dismissed first.
        listener.viewTest.dialog.dismissWithAnimation();

        // Set even when a zero value makes the rest of the method do nothing.
        listener.viewTest.isData = true;

        // Any zero value, for example sys 120, dia 0, pulse 70, skips both the speech and the
        // prompt, so that reading is never saved.
        if(sys != 0 && dia != 0 && pulse != 0){

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(listener.viewTest.getApplicationContext());
            String is_sally = sp.getString("sally", "always");
            if(is_sally.equals("always")) {
                // The values are format arguments, and pulse gets "bpm" appended, so 72 becomes
                // "72bpm".
                String text = listener.viewTest.getString(R.string.speak_your_blood_pressure_is2,""+sys, ""+dia, pulse+"bpm");
                listener.viewTest.speakOut(text, "confirm");
            }

            SweetAlertDialog dialog = new SweetAlertDialog(listener.viewTest, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(listener.viewTest.getString(R.string.view_readings))
                    .setContentText(listener.viewTest.getString(R.string.your_blood_pressure_is, ""+sys, ""+dia, pulse+"bpm"))
                    .setConfirmButton(listener.viewTest.getString(R.string.save).toUpperCase(), sweetAlertDialog -> {

                        sweetAlertDialog.dismissWithAnimation();
                        listener.viewTest.runOnUiThread(new SaveReadingRunnable(this, readings));

                    }).setCancelButton(listener.viewTest.getString(R.string.cancel).toUpperCase(), new CancelSaveListener(this));

            // Not cancelable, so the user must choose save or cancel.
            dialog.setCancelable(false);
            dialog.show();



        }

    }
}
