/*
 * Confirm-button handler of the error dialog from ShowErrorRunnable: it closes the dialog and
 * calls connectBPM on the ViewTest screen again.
 */
package com.dravotro.android.sallyrpm.tests;

import cn.pedant.SweetAlert.SweetAlertDialog;

class TryAgainListener implements SweetAlertDialog.OnSweetClickListener {
    final ShowErrorRunnable parent;
    TryAgainListener(ShowErrorRunnable parent){
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        parent.listener.viewTest.connectBPM();
    }
}
