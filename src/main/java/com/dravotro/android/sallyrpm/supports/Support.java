/*
 * Lets the patient type a message and posts it, with their user id, to API.URL_SUPPORT. Tapping
 * send hides the keyboard and checks the text and the connection before any request is built. The
 * JSON reply decides between a success dialog that closes the screen and an error dialog; network
 * failures show a general error. Sally speaks the prompt when tapped, or by itself once speech is
 * ready if the "sally" preference is "always".
 */
package com.dravotro.android.sallyrpm.supports;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a message from the patient to the practice.
 */
public class Support extends SallyActivity {

    /**
     * Used as the log tag and as the Volley tag for this screen's requests.
     */
    private final String TAG = "support";
    private SweetAlertDialog dialog;
    private EditText message;
    private String uid = "";
    private String sally_talk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        pageTitle(getString(R.string.support_title));
        setBackButton(findViewById(R.id.img_back));

        sally_talk = getString(R.string.support_sally_talk);
        // Read from the "userid" preference, or "" if it is missing; sent as the "support" value.
        uid = SharePrefUtil.getString(this, "userid", "");

        //Sally
        sally = findViewById(R.id.sally);
        sally.setOnClickListener(view -> {
            if (isSpeaking()) {
                stopSpeaking();
            } else {
                speakOut(sally_talk, "support");
            }
        });

        message = findViewById(R.id.support_message);
        Button send = findViewById(R.id.send_message);
        // Checks blank text first, then the connection; only when both pass is a request sent.
        send.setOnClickListener(v -> {
            helpers.hideKeyboard(Support.this);
            // Trimming makes a message of only spaces count as empty.
            if (message.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.support_enter_message), Toast.LENGTH_SHORT).show();
            } else if (!helpers.isOnline(getApplicationContext())) {
                showError(getString(R.string.support_offline));
            } else {
                send();
            }
        });
    }

    @Override
    public void onInit(int status) {
        // While the inherited savedState flag is set, the prompt is not spoken by itself.
        if (savedState) {
            return;
        }
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                //Send Instructions
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sallyMode = prefs.getString("sally", "always");
                if (sallyMode.equals("always")) {
                    speakOut(sally_talk, "support");
                }
            }
        });
    }

    private void send() {
        // The text is read and trimmed again here, and getParams captures this trimmed copy.
        String text = message.getText().toString().trim();
        dialog = helpers.showLoading(this, getString(R.string.support_sending));
        StringRequest request = new StringRequest(Request.Method.POST, API.URL_SUPPORT,
                response -> {
                    // The loading dialog is cancelled first on every path, the error path
                    // included.
                    helpers.cancelAlert(Support.this, dialog);
                    try {
                        // A reply that is not JSON, or has no "status", throws and is shown as
                        // "unable to send".
                        JSONObject obj = new JSONObject(response);
                        if (obj.getString("status").equals("success")) {
                            SweetAlertDialog done = new SweetAlertDialog(Support.this, SweetAlertDialog.SUCCESS_TYPE);
                            done.setTitleText(getString(R.string.support_sent_title))
                                    .setContentText(getString(R.string.support_sent))
                                    .setConfirmButton(getString(R.string.okay), sweetAlertDialog -> {
                                        sweetAlertDialog.dismissWithAnimation();
                                        // The screen closes once the patient has seen the result.
                                        finish();
                                    })
                                    .setCancelable(false);
                            // This dialog cannot be cancelled, so its button, which also closes
                            // the screen, is the only way out.
                            done.show();
                        } else {
                            showError(getString(R.string.support_unable_to_send));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        showError(getString(R.string.support_unable_to_send));
                    }
                },
                error -> {
                    helpers.cancelAlert(Support.this, dialog);
                    Log.e(TAG, error.toString());
                    showError(getString(R.string.network_has_error));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The "support" key carries the user id.
                params.put("support", uid);
                params.put("message", text);
                return params;
            }
        };

        AppSingleton.getInstance(this).addToRequestQueue(request, TAG);
    }

    /**
     * Shows an error dialog that keeps the screen and the typed message, so the patient can send
     * again.
     */
    private void showError(String text) {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.error))
                .setContentText(text)
                .setConfirmButton(getString(R.string.okay), SweetAlertDialog::dismissWithAnimation)
                .show();
    }
}
