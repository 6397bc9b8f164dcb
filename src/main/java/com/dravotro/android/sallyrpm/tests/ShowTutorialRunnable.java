/*
 * Wraps ViewTest.showTutorial in a Runnable, so it can be handed to anything that takes one.
 */
package com.dravotro.android.sallyrpm.tests;

class ShowTutorialRunnable implements Runnable{
    final ViewTest viewTest;

    ShowTutorialRunnable(ViewTest viewTest){
        this.viewTest = viewTest;
    }

    @Override
    public void run() {
        viewTest.showTutorial();
    }
}
