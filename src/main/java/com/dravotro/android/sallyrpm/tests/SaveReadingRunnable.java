/*
 * Stores a reading's JSON string through the ViewTest screen. It calls save when helpers.isOnline
 * reports a connection and saveOffline otherwise. ShowResultRunnable runs it when the user
 * confirms saving.
 */
package com.dravotro.android.sallyrpm.tests;

import com.dravotro.android.sallyrpm.utils.helpers;

class SaveReadingRunnable  implements Runnable{
    final ShowResultRunnable parent;
    final String readings;
    SaveReadingRunnable(ShowResultRunnable parent, String readings){
        this.parent = parent;
        this.readings = readings;
    }

    @Override
    public void run() {
        if(helpers.isOnline(parent.listener.viewTest.getApplicationContext())){
            parent.listener.viewTest.save(readings);
        }else{
            parent.listener.viewTest.saveOffline(readings);
        }

    }
}
