/*
 * Sets a new PIN for a user ID by posting the ID, an authentication code and the new PIN to the
 * forgot endpoint. The screen can be opened with a "uid" extra, which fills in the ID and puts
 * focus on the code field. A submit from the button or from the confirm-PIN field's GO action goes
 * through confirm(), which checks the fields locally before proceed() sends the request. On
 * success the hashed PIN is stored and Login is opened; each failure status shows its own toast.
 */
package com.dravotro.android.sallyrpm.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Reset extends SallyActivity {
    private AutoCompleteTextView edit_uid, edit_pin, edit_cpin, edit_code;
    private TextView to_login;
    private Button button;
    private SweetAlertDialog dialog;
    private final String TAG = "reset";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reset);
        TextView title = findViewById(R.id.lbl_title);
        title.setText(getString(R.string.reset_your_pin));
        title.setVisibility(View.VISIBLE);

        edit_uid = findViewById(R.id.txt_uid);
        edit_pin = findViewById(R.id.txt_password);
        edit_cpin = findViewById(R.id.txt_cpassword);
        edit_code = findViewById(R.id.txt_code);
        button = findViewById(R.id.pin_button);
        to_login = findViewById(R.id.to_login);
        dialog = new SweetAlertDialog(this);

        ImageView back = findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // With an extras bundle present, the ID field is filled from the "uid" extra and focus
        // moves to the code field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            edit_uid.setText(extras.getString("uid"));
            edit_code.requestFocus();
        }

        // Button click event
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        // Only the confirm-PIN field submits on GO; the other fields rely on the button. True is
        // returned for every action, so other editor actions are consumed too.
        edit_cpin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    helpers.hideKeyboard(Reset.this);
                    confirm();

                }
                return true;
            }
        });

        // Opens a new Login and finishes this screen, so it is not left on the back stack.
        to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent login = new Intent(getApplicationContext(), Login.class);
                startActivity(login);
                finish();
            }
        });

        // The layout's home view is hidden on this screen.
        View home = findViewById(R.id.home);
        home.setVisibility(View.GONE);


    }

    /**
     * Checks the fields in a fixed order and stops at the first problem with a single toast: empty
     * ID, empty PIN, PIN and confirmation differ, empty code. For example, PIN "1234" with
     * confirmation "1243" and an empty code reports the mismatch, not the missing code. The
     * confirmation is compared exactly, with no trimming, and is never sent.
     */
    private void confirm() {
        String userId = edit_uid.getText().toString();
        String pin = edit_pin.getText().toString();
        String cpin = edit_cpin.getText().toString();
        String code = edit_code.getText().toString();
        if (userId.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_enter_id), Toast.LENGTH_SHORT).show();

        } else if (pin.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_enter_pin), Toast.LENGTH_SHORT).show();

        } else if (!pin.equals(cpin)) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_ensure_pin_matches), Toast.LENGTH_SHORT).show();

        } else if (code.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.enter_authentication_code), Toast.LENGTH_SHORT).show();

        } else {
            proceed();

        }
    }

    /**
     * Posts the typed ID as "setpassword", together with "code" and "pin", to the forgot endpoint.
     * Known statuses map to specific toasts. Any other status, an unparsable body or a network
     * failure shows a generic or network error and leaves the form filled in for another try.
     */
    private void proceed() {
        dialog = helpers.showLoading(this, getString(R.string.one_moment));

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, API.URL_FORGOT, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                // Dismissed before parsing, so the loading dialog closes on every reply path.
                dialog.dismissWithAnimation();
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    Log.e("Response-->", response.toString());
                    try {
                        String status = response.getString("status");
                        if (status.equals("success")) {
                            // Unlike Login, this writes the hash straight to the default
                            // SharedPreferences under "pass_text", and builds it from the ID as
                            // typed rather than from a uid in the reply.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Reset.this);
                            SharedPreferences.Editor ed = pref.edit();
                            // Saving string
                            ed.putString("pass_text", helpers.hashPin(edit_uid.getText().toString(), edit_pin.getText().toString()));
                            ed.apply();
                            Toast.makeText(getApplicationContext(), getString(R.string.your_pin_has_been_changed), Toast.LENGTH_LONG).show();
                            // Login is started again and this screen is finished, so the user next
                            // signs in with the new PIN.
                            Intent login = new Intent(getApplicationContext(), Login.class);
                            startActivity(login);
                            finish();
                        } else if (status.equals("code_expired")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.auth_code_expired), Toast.LENGTH_LONG).show();
                        } else if (status.equals("invalid_code")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.auth_code_invalid), Toast.LENGTH_LONG).show();
                        } else if (status.equals("code_used")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.auth_code_used), Toast.LENGTH_LONG).show();
                        } else {
                            // Any status other than the four named ones, including "error", ends
                            // up here.
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Covers a body that is not valid JSON, and any other exception thrown while
                    // handling the reply.
                    Log.e("reset", e.toString());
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
            // Volley reads these params when it builds the request body, so they reflect the
            // fields as they are at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("setpassword", edit_uid.getText().toString());
                map.put("code", edit_code.getText().toString());
                map.put("pin", edit_pin.getText().toString());

                return map;
            }
        };
        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(jsonObjReq, TAG);


    }
}
