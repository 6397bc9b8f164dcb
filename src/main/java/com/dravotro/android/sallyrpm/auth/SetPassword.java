/*
 * Lets a user set a PIN using an authentication code, then signs them in with that PIN. A tap on
 * the button, or the GO key on the confirm field, runs confirm, which checks the four fields and
 * calls proceed. proceed posts the uid, code and PIN, and a "success" status chains into login,
 * which posts the uid and PIN to the same URL. A successful login hands the JSON to parseResponse,
 * which stores the profile and hashed PIN, clears cached keys and leads on to Welcome. The dialog
 * field is shared: each request overwrites it with a loading dialog that the request's callbacks
 * then dismiss.
 */
package com.dravotro.android.sallyrpm.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPassword extends SallyActivity {
    /**
     * Used both as the log tag and as the request-queue tag for the two Volley requests below.
     */
    private final String TAG = "login";
    private AutoCompleteTextView edit_uid, edit_pin, edit_cpin, edit_code;
    private Button button;
    private TextView to_login;
    /**
     * Reassigned several times: a blank dialog at creation, the code-sent notice when extras
     * exist, a loading dialog per request, and the final welcome dialog. Response callbacks
     * dismiss whichever instance the latest request stored.
     */
    private SweetAlertDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the window gains focus, so it appears only once a
        // field is tapped.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_set_password);

        TextView tv = findViewById(R.id.lbl_title);
        tv.setText(getString(R.string.set_your_pin2));
        tv.setVisibility(View.VISIBLE);

        edit_uid = findViewById(R.id.txt_uid);
        edit_pin = findViewById(R.id.txt_password);
        edit_cpin = findViewById(R.id.txt_cpassword);
        edit_code = findViewById(R.id.txt_code);
        button = findViewById(R.id.pin_button);
        to_login = findViewById(R.id.to_login);
        dialog = new SweetAlertDialog(this);

        ImageView img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any extras at all trigger this branch. The "uid" extra prefills the id field, and a
        // non-cancelable notice must be confirmed, after which focus moves to the code field.
        // login's no_pin branch below opens this screen this way.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            edit_uid.setText(bundle.getString("uid"));
            dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
            dialog.setTitleText(getResources().getString(R.string.auth_code_sent))
                    .setContentText(getString(R.string.auth_code_sent_to_email))
                    .setConfirmButton(getString(R.string.txt_continue).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(final SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            edit_code.requestFocus();
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Only IME_ACTION_GO submits, but returning true for every action consumes all editor
        // actions from this field, so the keyboard's default handling never runs here.
        edit_cpin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    helpers.hideKeyboard(SetPassword.this);
                    confirm();
                }
                return true;
            }
        });

        // Opens Login and finishes this screen, so back does not return here.
        to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Login.class));
                finish();
            }
        });
    }

    /**
     * Checks run in this order and stop at the first failure with a toast: empty uid, empty PIN,
     * PIN not equal to its confirmation, empty code. Only emptiness and equality are tested, so
     * PIN "12" with confirmation "12" passes, while "1234" against "1243" shows the mismatch
     * toast. Nothing is trimmed, so a field of spaces counts as filled.
     */
    private void confirm() {
        String uid = edit_uid.getText().toString();
        String pin = edit_pin.getText().toString();
        String cpin = edit_cpin.getText().toString();
        String code = edit_code.getText().toString();
        if (uid.equals("")) {
            Toast.makeText(this.getApplicationContext(), getString(R.string.please_enter_id), Toast.LENGTH_SHORT).show();
        } else if (pin.equals("")) {
            Toast.makeText(this.getApplicationContext(), getString(R.string.please_enter_4digit_pin), Toast.LENGTH_SHORT).show();
        } else if (!pin.equals(cpin)) {
            Toast.makeText(this.getApplicationContext(), getString(R.string.please_ensure_pin_matches), Toast.LENGTH_SHORT).show();
        } else if (code.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.enter_authentication_code), Toast.LENGTH_SHORT).show();
        } else {
            proceed();
        }
    }

    /**
     * Called only after login reports "success". The uid and the whole data object are saved as
     * strings, then twelve cached keys are reset to empty strings.
     */
    private void parseResponse(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            String uid = data.getString("uid");
            SharePrefUtil.saveString(this, "userid", uid);
            SharePrefUtil.saveString(this, "profile", data.toString());

            SharePrefUtil.saveString(this, "test_offline", "");
            SharePrefUtil.saveString(this, "bpmReadings", "");
            SharePrefUtil.saveString(this, "calendar", "");
            SharePrefUtil.saveString(this, "data", "");
            SharePrefUtil.saveString(this, "devices", "");
            SharePrefUtil.saveString(this, "drugs", "");
            SharePrefUtil.saveString(this, "medicationdrugs", "");
            SharePrefUtil.saveString(this, "medications", "");
            SharePrefUtil.saveString(this, "spo2Readings", "");
            SharePrefUtil.saveString(this, "tempReadings", "");
            SharePrefUtil.saveString(this, "weightReadings", "");
            SharePrefUtil.saveString(this, "glucoseReadings", "");
            // With an empty uid, the data and the cleared keys stay saved, but no dialog is shown
            // and the screen stays open. Otherwise the PIN, read from the field as it is now, is
            // stored hashed together with the uid.
            if (!uid.equals("")) {
                SharePrefUtil.saveString(this, "pass_text", helpers.hashPin(uid, edit_pin.getText().toString()));
                dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
                // A missing title or fname throws here, after pass_text is already saved. That
                // lands in the catch below, and the dialog is never shown.
                dialog.setTitleText(getString(R.string.welcome) + ", " + data.getString("title") + " " + data.getString("fname") + "!")
                        .setContentText(getString(R.string.your_pin_has_been_set))
                        .setConfirmButton(getString(R.string.proceed), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(final SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                Intent intent = new Intent(getApplicationContext(), Welcome.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                // These run right after the dialog appears, before the user presses proceed.
                helpers.getProfile(SetPassword.this);
                helpers.fetchAll(SetPassword.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(), getString(R.string.unable_to_log_in), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second request in the chain: posts the uid as "login" with the PIN just set. "success" goes
     * to parseResponse. "no_pin" opens a new SetPassword with the uid as an extra, leaving this
     * one open. "error" shows the invalid id or PIN toast. Any other status only dismisses the
     * loading dialog.
     */
    private void login() {

        dialog = helpers.showLoading(this, getString(R.string.one_moment));

        StringRequest request = new StringRequest(Request.Method.POST, API.URL_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismissWithAnimation();
                        // The outer catch handles a body that is not JSON; the inner one handles
                        // JSON without a status string.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e("Response-->", jsonObject.toString());
                            try {
                                String status = jsonObject.getString("status");
                                if (status.equals("success")) {
                                    parseResponse(jsonObject);
                                } else if (status.equals("no_pin")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.please_set_pin), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(getApplicationContext(), SetPassword.class);
                                    intent.putExtra("uid", edit_uid.getText().toString());
                                    startActivity(intent);
                                } else if (status.equals("error")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_id_or_pin), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, such as a timeout or an error HTTP status, is
                        // reported with the same network error toast.
                        dialog.dismissWithAnimation();
                        Log.e("alli", error.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.network_has_error), Toast.LENGTH_LONG).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("login", edit_uid.getText().toString());
                params.put("pin", edit_pin.getText().toString());
                return params;
            }

        };


        AppSingleton.getInstance(this).addToRequestQueue(request, TAG);
    }

    /**
     * First request: posts the uid under "setpassword" with the code and PIN, to the same URL as
     * login. Only "success" continues, by calling login, which replaces the dialog with a fresh
     * loading dialog. code_expired, invalid_code and code_used each get their own toast, and every
     * other status gets a generic one.
     */
    private void proceed() {

        dialog = helpers.showLoading(this, getString(R.string.one_moment));

        StringRequest request = new StringRequest(Request.Method.POST, API.URL_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the loading dialog closes on every outcome,
                        // including the catches below.
                        dialog.dismissWithAnimation();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e("Response-->", jsonObject.toString());
                            try {
                                String status = jsonObject.getString("status");
                                if (status.equals("success")) {
                                    login();
                                } else if (status.equals("code_expired")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.auth_code_expired), Toast.LENGTH_LONG).show();
                                } else if (status.equals("invalid_code")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.auth_code_invalid), Toast.LENGTH_LONG).show();
                                } else if (status.equals("code_used")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.auth_code_used), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismissWithAnimation();
                        Log.e("alli", error.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.network_has_error), Toast.LENGTH_LONG).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("setpassword", edit_uid.getText().toString());
                params.put("code", edit_code.getText().toString());
                params.put("pin", edit_pin.getText().toString());
                return params;
            }

        };


        AppSingleton.getInstance(this).addToRequestQueue(request, TAG);
    }
}
