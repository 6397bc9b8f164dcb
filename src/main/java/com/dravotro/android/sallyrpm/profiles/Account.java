/*
 * Displays and edits the signed-in user's profile, filling the form from a locally cached profile
 * map and sending changes to the profile endpoint as a form POST. onCreate binds the views, wires
 * the dialogs and the Edit/Save toggle, reads the user id from shared preferences and calls load()
 * to fill the fields. Saving always goes through update(), which asks for confirmation, then
 * save(), which checks the required fields and queues a Volley request; on success the cached
 * profile is refreshed and the screen closes. A new picture goes from gallery or camera through a
 * square crop, is shrunk and stored as Base64 in the photo field, which the next save sends. A
 * "firstTime" extra changes the back and exit navigation.
 */
package com.dravotro.android.sallyrpm.profiles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.dravotro.android.sallyrpm.HomeActivity;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen. The shared state between the listeners and the network callbacks is the uid,
 * which is sent as the "update" parameter, and the pending photo.
 */
public class Account extends SallyActivity {
    private static final String TAG = "Account";
    /**
     * Only the address, mobile, title and contact fields are switched on by the Edit toggle. Name,
     * email, date of birth and gender stay as the layout defines them.
     */
    private AutoCompleteTextView txt_firstname,txt_lastname,txt_mobile,txt_email,txt_street1,txt_city,txt_zip,txt_state,txt_country,txt_dob,txt_title,txt_gender,txt_contact_uid;
    private AutoCompleteTextView txt_contact_name,txt_contact_phone,txt_contact_email,txt_contact_address;
    private AutoCompleteTextView txt_password,txt_confirm,txt_username;
    TextView txt_done,txt_practice_name,txt_practice_email,txt_practice_address;
    Spinner title,gender;
    private ImageView img_photo;

    /**
     * Request codes for startActivityForResult. They must differ from each other and from the crop
     * library's request code, because onActivityResult routes on them.
     */
    private int GALLERY = 1, CAMERA = 2;
    /**
     * The gender chosen in the dialog is looked up by position in genders, and index 0 is the
     * empty "unknown" entry. Title picks are looked up by position in titles.
     */
    String[] genders = {"","Male","Female"},bloodGroups = {"Select...","O-","O+","A-","A+","B-","B+","AB-","AB-"},titles = {"Mr.","Mrs.","Ms.","Dr.","Other..."};

    /**
     * Base64 of the last cropped picture. It is empty until a crop completes in this session.
     * load() does not touch it, so an unchanged profile posts an empty photo value.
     */
    private String photo = "";
    /**
     * User id read from shared preferences in onCreate. save() sends it as the key of the record
     * to update.
     */
    private String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        TextView lbl_title = findViewById(R.id.lbl_title);
        lbl_title.setText(getString(R.string.profile));
        lbl_title.setVisibility(View.VISIBLE);
        txt_done = findViewById(R.id.txt_done);
        txt_done.setVisibility(View.VISIBLE);
        txt_done.setText(getString(R.string.edit));
        img_photo = findViewById(R.id.image_profile);
        txt_firstname = findViewById(R.id.txt_firstname_profile);
        txt_lastname = findViewById(R.id.txt_lastname_profile);
        txt_street1 = findViewById(R.id.txt_street1_profile);
        txt_city = findViewById(R.id.txt_city_profile);
        txt_zip = findViewById(R.id.txt_zipcode_profile);
        txt_state = findViewById(R.id.txt_state_profile);
        txt_country = findViewById(R.id.txt_country_profile);
        txt_mobile = findViewById(R.id.txt_mobile_profile);
        txt_email = findViewById(R.id.txt_email_profile);
        txt_dob = findViewById(R.id.txt_dob);
        gender = findViewById(R.id.gender);
        title = findViewById(R.id.title);
        txt_title = findViewById(R.id.txt_title);
        txt_gender = findViewById(R.id.txt_gender);
        txt_contact_uid = findViewById(R.id.txt_uid_profile);
        txt_practice_email = findViewById(R.id.txt_practice_email);
        txt_practice_address = findViewById(R.id.txt_practice_address);
        txt_practice_name = findViewById(R.id.txt_practice_name);
        txt_contact_name = findViewById(R.id.txt_contact_name);
        txt_contact_phone = findViewById(R.id.txt_contact_phone);
        txt_contact_email = findViewById(R.id.txt_contact_email);
        txt_contact_address = findViewById(R.id.txt_contact_address);

        // With "firstTime" set, the back arrow is hidden and gets no listener, and the okay button
        // is shown, so the user can only leave by saving. In every other case, including no extras
        // at all, the back arrow just goes back.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            if(extras.getBoolean("firstTime")){
                findViewById(R.id.img_back).setVisibility(View.INVISIBLE);
                findViewById(R.id.okay).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
            }
        }else{ findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed()); }

        // The spinners are filled and locked on fixed positions. The text fields txt_gender and
        // txt_title are what the user actually edits.
        ArrayAdapter ad = new ArrayAdapter(this, R.layout.profile_spinner_item, genders);
        gender.setAdapter(ad);
        gender.setSelection(2);
        gender.setEnabled(false);

        ArrayAdapter ad2 = new ArrayAdapter(this, R.layout.profile_spinner_item, titles);
        ad2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        title.setAdapter(ad2);
        title.setSelection(1);
        title.setEnabled(false);

        // The picker always opens on a fixed starting date written day-month-year. The chosen
        // value is written into the field on any dismissal, including tapping outside, as
        // day-month-year with no zero padding, for example 7-3-2001.
        txt_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dob = "09-09-1986";
                String[] parts = dob.split("-");
                int day = Integer.parseInt(parts[0]);
                // DatePicker months are zero-based, so the parsed month is shifted down here and
                // shifted back up when the result is shown.
                int month = Integer.parseInt(parts[1]) - 1; // 0 for January
                int year = Integer.parseInt(parts[2]);
                final AlertDialog.Builder select_date = new AlertDialog.Builder(Account.this);
                ViewGroup viewGroup = findViewById(android.R.id.content);
                View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.select_date, viewGroup, false);
                final DatePicker mDate = dialogView.findViewById(R.id.mDate);
                mDate.updateDate(year,month,day);
                select_date.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        txt_dob.setText( mDate.getDayOfMonth() + "-" + (mDate.getMonth() + 1) + "-" + mDate.getYear());
                    }
                });
                // A null listener is enough because the dismiss listener does the work.
                select_date.setPositiveButton(getString(R.string.okay), null);
                select_date.setView(dialogView);
                AlertDialog d = select_date.create();
                d.show();
            }
        });

        // The dialog shows these localized names but stores the matching entry of titles. The
        // resource array must line up position for position with titles and be no longer than it.
        String[] title_names = getResources().getStringArray(R.array.titles);

        txt_title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
                builder.setTitle(getString(R.string.select_a_title));
                builder.setSingleChoiceItems(title_names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txt_title.setText(titles[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        txt_gender.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // This local array shadows the field, which is why the handler below names
                // Account.this.genders. The localized entries must match the field's order, with
                // the empty entry first.
                String[] genders = getResources().getStringArray(R.array.genders);
                AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
                builder.setTitle(getString(R.string.select_gender));
                builder.setSingleChoiceItems(genders, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txt_gender.setText(Account.this.genders[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // The toggle's mode is read from its own label. "edit" means the form is read-only and a
        // tap unlocks it; any other label means editing, so a tap locks the form, restores "edit"
        // and starts the save through update().
        txt_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView v = (TextView)view;
                if(v.getText().equals(getString(R.string.edit))){
                    txt_street1.setEnabled(true);
                    txt_city.setEnabled(true);
                    txt_zip.setEnabled(true);
                    txt_state.setEnabled(true);
                    txt_country.setEnabled(true);
                    txt_mobile.setEnabled(true);
                    title.setEnabled(true);
                    txt_title.setEnabled(true);
                    txt_contact_name.setEnabled(true);
                    txt_contact_phone.setEnabled(true);
                    txt_contact_email.setEnabled(true);
                    txt_contact_address.setEnabled(true);
                    // The picture can only be changed while editing. The listener is removed again
                    // when editing ends.
                    img_photo.setOnClickListener(view1 -> showPictureDialog());
                    v.setText(getString(R.string.save));
                    findViewById(R.id.okay).setVisibility(View.VISIBLE);
                }else{
                    title.setEnabled(false);
                    txt_title.setEnabled(false);
                    txt_street1.setEnabled(false);
                    txt_city.setEnabled(false);
                    txt_zip.setEnabled(false);
                    txt_state.setEnabled(false);
                    txt_country.setEnabled(false);
                    txt_mobile.setEnabled(false);
                    txt_contact_name.setEnabled(false);
                    txt_contact_phone.setEnabled(false);
                    txt_contact_email.setEnabled(false);
                    txt_contact_address.setEnabled(false);
                    txt_contact_uid.setEnabled(false);
                    img_photo.setOnClickListener(null);
                    v.setText(getString(R.string.edit));
                    findViewById(R.id.okay).setVisibility(View.GONE);
                    update();
                }
            }
        });

        // The okay button saves without flipping the toggle, so the form stays editable while the
        // confirmation is shown.
        findViewById(R.id.okay).setOnClickListener(view -> update());

        // The id is read before load(). If it is absent, the empty default is what save() posts as
        // "update".
        uid = SharePrefUtil.getString(Account.this, "userid", "");
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Confirmation gate in front of save(). Cancel only closes the dialog, and no field values
     * change.
     */
    private void update(){
        new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.confirm))
                .setContentText(getString(R.string.confirm_profile_update))
                .setConfirmButton(getString(R.string.proceed), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        save();
                    }
                })
                .setCancelButton(getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                }).show();
    }

    /**
     * Every text value is captured now into final locals, so the request body reflects the form at
     * this call. Each retry calls save() again and re-reads the form.
     */
    private void save(){
        final String fname = txt_firstname.getText().toString();
        final String lname = txt_lastname.getText().toString();
        final String phone = txt_mobile.getText().toString();
        final String email = txt_email.getText().toString();
        final String street = txt_street1.getText().toString();
        final String city = txt_city.getText().toString();
        final String zip = txt_zip.getText().toString();
        final String state = txt_state.getText().toString();
        final String country = txt_country.getText().toString();
        final String contact_name = txt_contact_name.getText().toString();
        final String contact_email = txt_contact_email.getText().toString();
        final String contact_phone = txt_contact_phone.getText().toString();
        final String contact_address = txt_contact_address.getText().toString();
        String title_text = "";
        try{
            title_text = txt_title.getText().toString();
            // "Other..." is the placeholder entry in titles. It is posted as an empty title, as is
            // any title whose text cannot be read.
            if(title_text.equals("Other...")) title_text = "";
        }catch(Exception e){
            Log.e(TAG,e.toString());
            title_text = "";
        }
        final String selected_title = title_text;
        // The four required fields are the first name, last name, mobile number and email.
        // Address, contact and title may be blank.
        if(!fname.equals("") && !lname.equals("") && !phone.equals("") && !email.equals("")){
            final SweetAlertDialog dialog = helpers.showLoading(Account.this, getString(R.string.updating));
            String url = API.URL_PROFILE;
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    dialog.dismissWithAnimation();
                    try{
                        JSONObject jObj = new JSONObject(response);
                        Log.e(TAG,jObj.toString());
                        try{
                            String status = jObj.getString("status");
                            // Any status other than "success" is shown as a failure with a retry.
                            // A missing status key lands in the JSONException branch and a body
                            // that is not JSON lands in the outer catch, and both show the same
                            // retry dialog.
                            if(status.equals("success")){
                                // Refreshes the cached profile so later screens and a later load()
                                // see the saved values.
                                helpers.getProfile(Account.this);
                                Toast.makeText(getApplicationContext(),getString(R.string.profile_updated_successfully),Toast.LENGTH_LONG).show();
                                Bundle extras = getIntent().getExtras();
                                if(extras!=null){
                                    // On first-time setup a successful save leads to the home
                                    // screen, still flagged as first time. Otherwise the screen
                                    // just closes.
                                    if(extras.getBoolean("firstTime")){
                                        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                                        home.putExtra("firstTime",true);
                                        startActivity(home);
                                        finish();
                                    }else{
                                        finish();
                                    }
                                }else{ finish(); }
                            }else{
                                new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.error))
                                        .setContentText(getString(R.string.unable_to_update_profile))
                                        .setConfirmButton(getString(R.string.try_again).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                                save();
                                            }
                                        })
                                        .show();
                            }
                        }catch(JSONException ex){
                            Log.e(TAG,ex.toString());
                            new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.error))
                                    .setContentText(getString(R.string.unable_to_update_profile))
                                    .setConfirmButton(getString(R.string.try_again).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            save();
                                        }
                                    })
                                    .show();
                        }
                    }catch(Exception e){
                        Log.e(TAG,e.toString());
                        new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.error))
                                .setContentText(getString(R.string.unable_to_update_profile))
                                .setConfirmButton(getString(R.string.try_again).toUpperCase(), new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        save();
                                    }
                                })
                                .show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures get their own message, but they offer the same
                    // retry as a server-side failure.
                    dialog.dismissWithAnimation();
                    new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.error))
                            .setContentText(getString(R.string.network_has_error))
                            .setConfirmButton(getString(R.string.try_again), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    save();
                                }
                            })
                            .show();
                }
            }) {
                // Volley calls this when it builds the body. The text values come from the finals
                // above, but photo is read from the field at that moment.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("update",uid);
                    params.put("fname",fname);
                    params.put("lname",lname);
                    params.put("photo",photo);
                    params.put("phone",phone);
                    params.put("title",selected_title);
                    params.put("email",email);
                    params.put("street",street);
                    params.put("city",city);
                    params.put("zip",zip);
                    params.put("state",state);
                    params.put("country",country);
                    params.put("nok_name",contact_name);
                    params.put("nok_email",contact_email);
                    params.put("nok_phone",contact_phone);
                    params.put("nok_address",contact_address);
                    return params;
                }
            };
            // The request is tagged with TAG, so it can be found in the shared queue by that tag.
            AppSingleton.getInstance(Account.this).addToRequestQueue(strReq, TAG);

        }else{
            // Each missing field gets its own inline error; all four can show at once.
            if(fname.equals("")) txt_firstname.setError("Please enter your first name to proceed!");
            if(lname.equals("")) txt_lastname.setError("Please enter your last name to proceed!");
            if(phone.equals("")) txt_mobile.setError(getString(R.string.please_enter_mobile_number));
            if(email.equals("")) txt_email.setError("Please enter your email address to proceed!");
            // When save() was reached through the toggle, the label has already gone back to
            // "edit", so this click unlocks the form again for correction.
            txt_done.performClick();
            new SweetAlertDialog(Account.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.incomplete_info))
                    .setContentText(getString(R.string.fill_all_required_fields))
                    .setConfirmButton(getString(R.string.okay), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }

    /**
     * Fills the form from the cached profile map. The keys fname, lname, phone, email, uid,
     * gender, dob, title and photo are read with toString() and must be present. The address,
     * contact and practice groups are filled only when their first key exists.
     */
    private void load(){
        HashMap profile = helpers.fetchProfile(Account.this);
        txt_firstname.setText(profile.get("fname").toString());
        txt_lastname.setText(profile.get("lname").toString());
        txt_mobile.setText(profile.get("phone").toString());
        txt_email.setText(profile.get("email").toString());
        txt_contact_uid.setText(profile.get("uid").toString());
        // Gender arrives as a one-letter code: "M" maps to Male, "F" to Female, and anything else
        // to the empty entry.
        if(profile.get("gender").toString().equals("M")){
            txt_gender.setText(genders[1]);
        }else if(profile.get("gender").toString().equals("F")){
            txt_gender.setText(genders[2]);
        }else{
            txt_gender.setText(genders[0]);
        }
        if(!profile.get("dob").toString().equals("")){
            // The stored date is split as year-month-day. Day and month go through Integer.valueOf
            // to drop any leading zero and are then padded back to two digits. For example
            // "2001-3-07" gives day "07" and month "03" and is shown as "03-07-2001".
            String dob = profile.get("dob").toString();
            String[] date = dob.split("-");
            String day = ""+Integer.valueOf(date[2]);
            if(day.length()==1) day = "0"+day;
            String month = ""+Integer.valueOf(date[1]);
            if(month.length()==1) month = "0"+month;
            String[] year = date[0].split("");
            String year_part1 = year[2];
            String year_part2 = year[3];
            txt_dob.setText(month+"-"+day+"-"+date[0]);
        }
        if(!profile.get("title").toString().equals("")){
            txt_title.setText(profile.get("title").toString());
        }
        if(profile.containsKey("street")){
            txt_street1.setText(profile.get("street").toString());
            txt_city.setText(profile.get("city").toString());
            txt_zip.setText(profile.get("zip").toString());
            txt_state.setText(profile.get("state").toString());
            txt_country.setText(profile.get("country").toString());
        }
        if(profile.containsKey("nok_name")){
            txt_contact_name.setText(profile.get("nok_name").toString());
            txt_contact_phone.setText(profile.get("nok_phone").toString());
            txt_contact_email.setText(profile.get("nok_email").toString());
            txt_contact_address.setText(profile.get("nok_address").toString());
        }
        // This local shadows the field, so the stored file name is used only for display and never
        // becomes the upload value.
        String photo = profile.get("photo").toString();
        if(!photo.equals("")){
            // The stored photo value is a file name appended to the pictures base URL. It is
            // cropped to fill the view with corners rounded by 10 pixels.
            Glide.with(this).load(API.URL_PROFILE_PICS+photo).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CenterCrop(), new RoundedCorners(10)).into(img_photo);
        }
        if(profile.containsKey("practice_name")){
            txt_practice_name.setText(profile.get("practice_name").toString());
            txt_practice_email.setText(profile.get("practice_email").toString());
            txt_practice_address.setText(profile.get("practice_address").toString());
        }
    }

    /**
     * Item 0 opens the gallery and item 1 the camera; both results come back through
     * onActivityResult.
     */
    private void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(getString(R.string.select_action));
        String[] pictureDialogItems = {
                getString(R.string.select_from_gallery),
                getString(R.string.capture_from_camera) };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallery();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        // With no output URI given, the camera app returns only a small bitmap in the result
        // extras under "data".
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * The crop screen needs a URI, and the camera result is an in-memory bitmap. The bitmap is
     * inserted into the shared image store and the returned content URI string is parsed.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Decodes the image at a size of at least REQUIRED_SIZE on each side where the source allows
     * it. It opens the stream twice: once to read only the dimensions, and once to decode with a
     * power-of-two sample size. It returns null if either pass fails.
     */
    protected Bitmap decodeUri(Uri mSelectedImageUri, int REQUIRED_SIZE)
    {
        Bitmap selectedBitmap = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(mSelectedImageUri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
            int scale = 1;
            // Halving stops as soon as either side would fall below the target. For example,
            // 1200x900 with a target of 300 halves once to 600x450, then stops because 225 is
            // below 300, so scale is 2. An image already smaller than the target keeps scale 1.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;

            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The decoder subsamples by this factor, taking one pixel in every scale pixels along
            // each side, so the full-size bitmap is never held in memory.
            o2.inSampleSize = scale;
            try (InputStream in = getContentResolver().openInputStream(mSelectedImageUri)) {
                selectedBitmap = BitmapFactory.decodeStream(in, null, o2);
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A backed-out pick or capture is ignored.
        if(resultCode!=RESULT_CANCELED){
            if (requestCode == GALLERY) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    if(contentURI!=null) CropImage.activity(contentURI).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1,1).start(this);
                }
            }else if (requestCode == CAMERA) {
                // This branch does not check data for null before reading the thumbnail extra.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                Uri contentURI = getImageUri(getApplicationContext(),thumbnail);
                if(contentURI!=null) CropImage.activity(contentURI).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1,1).start(this);
            }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // Only RESULT_OK carries a usable cropped URI. The library's error code shows a
                // generic message, and any other code is ignored.
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = result.getUri();
                    // Shrinks the crop to at least 300 pixels per side where possible before
                    // encoding, which keeps the Base64 upload small.
                    Bitmap bitmap = decodeUri(selectedImageUri,300);
                    if(bitmap!=null){
                        Bitmap bmp;
                        try{
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the compressed bytes decode to the same picture
                            // that is shown and sent. These exact bytes are what gets
                            // Base64-encoded into photo.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                            byte[] byteArray = stream.toByteArray();
                            bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                            Glide.with(this).load(bmp).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CenterCrop(), new RoundedCorners(10)).into(img_photo);
                            // The preview is set before the encoding, so if a later step throws,
                            // the new picture shows but photo keeps its previous value.
                            photo = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        }catch(Exception e){ Log.e("photo_error",e.toString()); }

                    }else{
                        // Reached when decodeUri failed on the cropped file. The message shows the
                        // null bitmap, and photo is left unchanged.
                        Toast.makeText(getApplicationContext(),"Null Error="+bitmap,Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
