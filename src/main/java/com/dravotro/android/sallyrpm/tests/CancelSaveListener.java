/*
 * Cancel-button handler for the save prompt built by ShowResultRunnable: it only closes that
 * prompt, so the measured reading is not stored.
 */
package com.dravotro.android.sallyrpm.tests;

import cn.pedant.SweetAlert.SweetAlertDialog;

class CancelSaveListener implements SweetAlertDialog.OnSweetClickListener {
    final ShowResultRunnable parent;
    CancelSaveListener(ShowResultRunnable parent){
        this.parent = parent;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
