/*
 * Collects a user ID and asks the server for a password-reset code. The button and the keyboard's
 * Go action both call confirm, which rejects an empty field and otherwise runs confirmRemote. That
 * method shows a loading dialog, posts the ID as form field "confirm" on the shared Volley queue,
 * and on a "success" status opens Reset with the ID as the "uid" extra. Any other status, an
 * unparsable body or a network failure closes the dialog and shows a toast.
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
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot extends SallyActivity {


    private AutoCompleteTextView edit_uid;
    private Button forgot;
    /**
     * Replaced by the loading dialog each time a request starts; both response listeners dismiss
     * that instance.
     */
    private SweetAlertDialog dialog;
    // Tag used for the request queue and logging
    private final String TAG = "login";
    private Boolean isConfirmed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden on entry, and the window fullscreen flag hides the status bar
        // on top of the immersive mode set by SallyActivity.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot);

        // The title is set directly rather than through pageTitle, so this layout must contain
        // lbl_title or the next line fails on null.
        TextView title = findViewById(R.id.lbl_title);
        title.setText(getString(R.string.request_reset_code));
        title.setVisibility(View.VISIBLE);

        edit_uid = findViewById(R.id.txt_uid);
        forgot = findViewById(R.id.request_button);
        dialog = new SweetAlertDialog(this);

        isConfirmed = false;

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });


        edit_uid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes every editor action, not only this one.
                if (id == EditorInfo.IME_ACTION_GO) {
                    // The keyboard is closed before the request starts.
                    helpers.hideKeyboard(Forgot.this);
                    confirm();
                }
                return true;
            }
        });

        ImageView back_image = findViewById(R.id.img_back);
        TextView back_text = findViewById(R.id.to_login);

        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Login without finishing this activity, so this screen stays on the back
                // stack.
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
        });

        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Login.class));

            }
        });


        // The home control is removed from this screen; the user leaves through the Login links or
        // the system back.
        findViewById(R.id.home).setVisibility(View.GONE);
    }


    private void confirm() {
        // Only an exactly empty string is rejected; an ID of only spaces is still sent to the
        // server.
        if (edit_uid.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.please_enter_id), Toast.LENGTH_SHORT).show();
        }
        else {
             confirmRemote();
        }
    }


    private void confirmRemote() {
        // Both listeners dismiss the dialog assigned here, so it must exist before the request is
        // queued.
        dialog = helpers.showLoading(this, getString(R.string.requesting));
        StringRequest postRequest = new StringRequest(Request.Method.POST, API.URL_FORGOT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismissWithAnimation();
                        try {
                            // A body that is not JSON lands in the outer catch, which shows the
                            // generic error.
                            JSONObject result = new JSONObject(response);
                            Log.e("Response-->", result.toString());

                            try {

                                // getString throws JSONException when "status" is absent, which
                                // the inner catch handles; any value other than "success" is
                                // reported as an invalid user ID.
                                if (result.getString("status").equals("success")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.request_code_sent), Toast.LENGTH_LONG).show();

                                    Intent next = new Intent(getApplicationContext(), Reset.class);
                                    // The ID is read from the field when the response arrives, so
                                    // Reset receives any edits made while the request was running.
                                    next.putExtra("uid", edit_uid.getText().toString());
                                    startActivity(next);
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_user_id), Toast.LENGTH_LONG).show();

                                }


                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

                            }


                        }
                        catch (Exception exception) {
                            Log.e(TAG, exception.toString());
                            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley delivers network failures and non-2xx responses here; the loading
                        // dialog is closed before the toast.
                        dialog.dismissWithAnimation();
                        Log.e("alli", error.toString());
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.network_has_error),
                                Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("confirm", edit_uid.getText().toString());
                return params;
            }


        };

        // Adding request to request queue
        AppSingleton.getInstance(this).addToRequestQueue(postRequest, TAG);
    }
}
