package com.dravotro.android.sallyrpm.tests;

import com.dravotro.android.sallyrpm.utils.helpers;

/**
 * Connectivity is checked when Save is tapped, and the result chooses between save and saveOffline
 * for the JSON readings string.
 */
class SaveReadingRunnable  implements Runnable{
    final ShowResultRunnable parent;
    final String readings;
    SaveReadingRunnable(ShowResultRunnable o, String r){
        parent = o;
        readings = r;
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
