/*
 * Signs a user in with a two-step flow against the login endpoint. When no profile is stored yet,
 * the ID is first checked with a "confirm" request, and only then is the PIN field shown; after
 * that, the ID and PIN are posted together. Button taps and the ID field's GO action both go
 * through confirm(), which uses the isConfirmed flag to choose between the two requests. A
 * successful login stores the uid, the returned profile and a hashed PIN, blanks the cached
 * reading and medication data, and then opens the welcome screen or home. A "no_pin" reply from
 * either request leads to SetPassword with the typed ID.
 */
package com.dravotro.android.sallyrpm.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.dravotro.android.sallyrpm.HomeActivity;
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

public class Login extends SallyActivity {
    private AutoCompleteTextView edit_uid, edit_pin;
    private TextInputLayout edit_pin_cover;
    private Button login;
    /**
     * Holds whichever dialog was shown last; each request replaces it with a loading dialog, which
     * that request's response and error listeners later dismiss through this field.
     */
    private SweetAlertDialog dialog;
    private final String TAG = "login";
    /**
     * True once the ID may be sent with a PIN: set at startup when a profile is saved, or after
     * confirmRemote() gets "success". Only confirm() reads it.
     */
    private Boolean isConfirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);
        TextView title = findViewById(R.id.lbl_title);
        title.setText(getString(R.string.log_into_account));
        title.setVisibility(View.VISIBLE);

        edit_uid = findViewById(R.id.txt_uid);
        edit_pin = findViewById(R.id.txt_password);
        edit_pin_cover = findViewById(R.id.textInputLayout_password);
        login = findViewById(R.id.login_button);
        dialog = new SweetAlertDialog(this);
        // The stored profile is the JSON written by parseResponse(); the empty default means no
        // successful login has stored one yet.
        String saved = SharePrefUtil.getString(this, "profile", "");
        // With a saved profile the PIN field shows, so the ID needs no separate verification.
        isConfirmed = !saved.equals("");
        // First-time state: the PIN field is hidden and the button is relabelled, so the first tap
        // only verifies the ID.
        if (saved.equals("")) {
            edit_pin_cover.setVisibility(View.GONE);
            login.setText(getString(R.string.verify));
        }

        // Button click event
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        edit_uid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the GO action triggers confirm(), but returning true consumes every editor
                // action, including those with other action IDs.
                if (i == EditorInfo.IME_ACTION_GO) {
                    helpers.hideKeyboard(Login.this);
                    confirm();
                }
                return true;
            }
        });

        edit_pin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The PIN field's GO action calls login() directly, so it skips the empty-ID check
                // and the isConfirmed branch in confirm().
                if (i == EditorInfo.IME_ACTION_GO) {
                    helpers.hideKeyboard(Login.this);
                    login();

                }
                return true;
            }
        });

        TextView to_forgot = findViewById(R.id.to_forgot);
        to_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgot = new Intent(getApplicationContext(), Forgot.class);
                startActivity(forgot);
            }
        });


    }

    @Override
    public void onBackPressed() {
        // finishAffinity() also finishes the activities below this one in the task, so Back leaves
        // the app instead of returning to an earlier screen.
        this.finishAffinity();
    }

    /**
     * Routes a submit. An empty ID only shows a toast and sends nothing, a confirmed ID goes
     * straight to login(), and otherwise the ID is verified first through confirmRemote(). The ID
     * is not trimmed, so a single space counts as entered.
     */
    private void confirm() {
        String userId = edit_uid.getText().toString();
        if (userId.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_enter_id), Toast.LENGTH_SHORT).show();

        } else if (isConfirmed) {
            login();

        } else {
            confirmRemote();
        }
    }

    /**
     * Called only after login() sees status "success". It stores the uid and the whole "data"
     * object as the profile, which makes the next onCreate start with the PIN field visible. It
     * then blanks the cached data keys so earlier readings are not kept. A JSONException, such as
     * a missing "uid", "title" or "fname", lands in the catch and shows a toast, but any prefs
     * written before the failing read stay written.
     */
    private void parseResponse(JSONObject response) {
        JSONObject result;
        try {
            result = response.getJSONObject("data");
            String uid = result.getString("uid");

            SharePrefUtil.saveString(this, "userid", uid);
            SharePrefUtil.saveString(this, "profile", result.toString());


            //delete previous logins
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


            // An empty uid leaves the user on this screen with no dialog, even though the empty
            // uid and the profile were already saved above.
            if (!uid.equals("")) {

                dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);

                // The title joins the welcome string with the profile's title and first name; for
                // example, title "Mr" and fname "Sam" give "<welcome>, Mr Sam!".
                dialog
                        .setTitleText(getString(R.string.welcome) + ", " + result.getString("title") + " " + result.getString("fname") + "!")
                        .setContentText(getString(R.string.logged_in_successfully))
                        .setConfirmButton(getString(R.string.proceed), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // The "welcomed" flag defaults to false, so when it is unset the
                                // user goes to Welcome; otherwise HomeActivity opens with the
                                // "dontload" extra set to true.
                                if (!SharePrefUtil.getBoolean(getApplicationContext(), "welcomed", false)) {
                                    Intent welcome = new Intent(getApplicationContext(), Welcome.class);
                                    startActivity(welcome);
                                } else {
                                    Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                                    home.putExtra("dontload", true);
                                    startActivity(home);
                                }
                                // In both branches Login is finished, so it is not left on the
                                // back stack.
                                finish();
                            }
                        });
                // The dialog cannot be cancelled, so Proceed is the only way out of it.
                dialog.setCancelable(false);
                dialog.show();
                // The profile and data fetches start as soon as the dialog is shown, without
                // waiting for Proceed.
                helpers.getProfile(this);
                helpers.fetchAll(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    getString(R.string.unable_to_log_in), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the ID and PIN as form fields "login" and "pin" to the login endpoint. The status
     * string decides the outcome: "success" stores the hashed PIN and then hands off to
     * parseResponse(), "no_pin" offers SetPassword, "error" reports a bad ID or PIN, and any other
     * status does nothing beyond closing the loading dialog.
     */
    private void login() {
        dialog = helpers.showLoading(this, getString(R.string.one_moment));

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, API.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                // Dismissed first, so every path below, including the parse failures, leaves no
                // loading dialog behind.
                dialog.dismissWithAnimation();
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    Log.e("Response-->", response.toString());
                    try {
                        String status = response.getString("status");
                        if (status.equals("success")) {
                            // The hash is made from the uid in the reply and the PIN as typed. It
                            // is saved before parseResponse() runs, so it is kept even if that
                            // method then fails.
                            SharePrefUtil.saveString(getApplicationContext(), "pass_text", helpers.hashPin(response.getJSONObject("data").getString("uid"), edit_pin.getText().toString()));
                            parseResponse(response);
                        } else if (status.equals("no_pin")) {
                            new SweetAlertDialog(Login.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.no_pin_set))
                                    .setContentText(getString(R.string.your_pin_has_not_been_set))
                                    .setConfirmButton(getString(R.string.set_your_pin), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent setPin = new Intent(getApplicationContext(), SetPassword.class);
                                            setPin.putExtra("uid", edit_uid.getText().toString());
                                            startActivity(setPin);
                                            finish();
                                        }
                                    })
                                    .show();

                        } else if (status.equals("error")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_id_or_pin), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Reached when the body is not valid JSON, or when any other exception escapes
                    // the handling above.
                    Log.e("login", e.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP failure only reports an error; the fields keep their text so
                // the user can retry.
                dialog.dismissWithAnimation();
                Log.e("alli", volleyError.toString());
                Toast.makeText(getApplicationContext(), getString(R.string.network_has_error), Toast.LENGTH_LONG).show();

            }
        }) {
            // Volley reads these params when it builds the request body, so it sends the fields'
            // text as it is at that moment, not as it was when the request was created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("login", edit_uid.getText().toString());
                map.put("pin", edit_pin.getText().toString());

                return map;
            }
        };
        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(jsonObjReq, TAG);


    }


    /**
     * Sends only the ID, as form field "confirm", to the same login endpoint. On "success" it
     * animates the PIN field in, sets isConfirmed and relabels the button, so the next submit
     * calls login(). "no_pin" and network failures are handled as in login(), while "error"
     * reports an invalid user ID instead of a bad ID or PIN.
     */
    private void confirmRemote() {
        dialog = helpers.showLoading(this, getString(R.string.verifying));

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, API.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                dialog.dismissWithAnimation();
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    Log.e("Response-->", response.toString());
                    try {
                        String status = response.getString("status");
                        if (status.equals("success")) {
                            // Reveal the PIN field once the ID is confirmed
                            Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.modal_in);
                            edit_pin_cover.setVisibility(View.VISIBLE);
                            edit_pin_cover.startAnimation(a);
                            isConfirmed = true;
                            login.setText(getString(R.string.login));


                        } else if (status.equals("no_pin")) {
                            new SweetAlertDialog(Login.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.no_pin_set))
                                    .setContentText(getString(R.string.your_pin_has_not_been_set))
                                    .setConfirmButton(getString(R.string.set_your_pin), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent setPin = new Intent(getApplicationContext(), SetPassword.class);
                                            setPin.putExtra("uid", edit_uid.getText().toString());
                                            startActivity(setPin);
                                            finish();
                                        }
                                    })
                                    .show();

                        } else if (status.equals("error")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_user_id), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("login", e.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismissWithAnimation();
                Log.e("alli", volleyError.toString());
                Toast.makeText(getApplicationContext(), getString(R.string.network_has_error), Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("confirm", edit_uid.getText().toString());

                return map;
            }
        };
        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(jsonObjReq, TAG);


    }
}
