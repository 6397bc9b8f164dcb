/*
 * Cancel-button handler of the error dialog from ShowErrorRunnable. It closes the dialog, then
 * calls disconnect on the ViewTest screen's mBLE field.
 */
package com.dravotro.android.sallyrpm.tests;

import cn.pedant.SweetAlert.SweetAlertDialog;

class DisconnectListener implements SweetAlertDialog.OnSweetClickListener {
    final ShowErrorRunnable parent;

    DisconnectListener(ShowErrorRunnable parent){
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        parent.listener.viewTest.mBLE.disconnect();
    }
}
