/*
 * Shows an error dialog on the UI thread for an error reported by ViewTestBpListener, using the
 * error's toString text. The dialog is kept in ViewTest.dialog, replacing what the field held, so
 * a later ShowResultRunnable dismisses it. Confirm retries through TryAgainListener, and cancel
 * disconnects through DisconnectListener.
 */
package com.dravotro.android.sallyrpm.tests;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.R;

class ShowErrorRunnable implements Runnable {
    final ViewTestBpListener listener;
    final Object error;
    ShowErrorRunnable(ViewTestBpListener listener, Object error){
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {

        listener.viewTest.dialog = new SweetAlertDialog(listener.viewTest, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(listener.viewTest.getString(R.string.error))
                .setContentText(error.toString())
                .setConfirmButton(listener.viewTest.getString(R.string.try_again).toUpperCase(), new TryAgainListener(this))
                .setCancelButton(listener.viewTest.getString(R.string.disconnect_device), new DisconnectListener(this));
        // Cancelable, so the back key also closes it without retrying or disconnecting.
        listener.viewTest.dialog.setCancelable(true);
        listener.viewTest.dialog.show();


    }
}
