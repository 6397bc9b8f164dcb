package com.dravotro.android.sallyrpm.tests;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Cancel on the save prompt closes the dialog without saving the reading.
 */
class CancelSaveListener implements SweetAlertDialog.OnSweetClickListener {
    final ShowResultRunnable parent;
    CancelSaveListener(ShowResultRunnable o){
        parent = o;
    }

    @Override
    public void onClick(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
    }
}
