package com.dravotro.android.sallyrpm.tests;

/**
 * Wraps showTutorial so it can be passed where a Runnable is needed, such as runOnUiThread.
 */
class ShowTutorialRunnable implements Runnable{
    final ViewTest viewTest;

    ShowTutorialRunnable(ViewTest o){
        viewTest  = o;
    }

    @Override
    public void run() {
        viewTest.showTutorial();
    }
}
