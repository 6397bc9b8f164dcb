/*
 * Lists the user's medications from a JSON string cached in shared preferences and lets the user
 * either edit or remove one, depending on the "type" extra the screen was started with. onCreate
 * sets the mode and the spoken prompt, then getDrugs parses the cache into Med objects and hands
 * them to MedAdapter, which fills each row and routes taps. In edit mode a tap opens AddMedication
 * prefilled with the row's values. In delete mode a tap asks for confirmation, posts the removal
 * to the server, and on success restarts this screen. The adapter reads the activity's isEdit and
 * uid fields directly, so both must be set before rows can be tapped.
 */
package com.dravotro.android.sallyrpm.medications;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.models.Med;
import com.dravotro.android.sallyrpm.utils.API;
import com.dravotro.android.sallyrpm.utils.AppSingleton;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMedication extends SallyActivity {

    private final String TAG="editMedication";
    private RecyclerView.LayoutManager mLayoutManager;
    RecyclerView medList;
    private ArrayList<Med> testMeds;
    /**
     * Prompt spoken at start-up and on each tap of the Sally view; onCreate chooses it from the
     * launch mode.
     */
    private String sally_talk;
    /**
     * User id read from preferences with an empty default; it is sent as the "delete" parameter
     * when a drug is removed.
     */
    private String uid;
    private SweetAlertDialog dialog;
    /**
     * Starts true, so only a "type" extra of "delete" switches the screen into removal mode.
     */
    private Boolean isEdit = true;

    @Override
    public boolean enterPictureInPictureMode(PictureInPictureParams params) {
        return super.enterPictureInPictureMode(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_edit);
        pageTitle(getString(R.string.select_medication));
        findViewById(R.id.img_back).setOnClickListener(view -> onBackPressed());

        uid = SharePrefUtil.getString(this,"userid","");

        //Sally
        sally = findViewById(R.id.sally);
        // A tap always restarts the prompt: any speech in progress is stopped first, then
        // sally_talk is spoken again.
        sally.setOnClickListener(view -> {
            if(isSpeaking()){
                stopSpeaking();
            }
            speakOut(sally_talk, "medication");
        });
        medList = findViewById(R.id.medList);
        mLayoutManager = new LinearLayoutManager(this);
        medList.setLayoutManager(mLayoutManager);
        testMeds = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // The extra is compared only against "delete"; any other value, such as "edit" from
            // MedicationManager, keeps edit mode and selects the edit prompt.
            if(extras.getString("type").equals("delete")){
                isEdit = false;
                sally_talk = getString(R.string.select_med_to_remove);
            }else{
                sally_talk = getString(R.string.select_med_to_edit);
            }
        }
        uid = SharePrefUtil.getString(this,"userid","");
        dialog = new SweetAlertDialog(EditMedication.this);
        // Must run after isEdit and the layout manager are set, because it builds and attaches the
        // adapter synchronously.
        getDrugs();
    }


    @Override
    public void onInit(int i) {
        // savedState comes from SallyActivity; when it is set, this callback speaks nothing.
        if(savedState){
            return;
        }
        // The preference read and the speech request run on AsyncTask's background executor. The
        // prompt is spoken only when the engine reported SUCCESS and the "sally" preference is
        // "always", which is also its default.
        AsyncTask.execute(() -> {
            if (i == TextToSpeech.SUCCESS) {
                //Send Instructions
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sallyMode = prefs.getString("sally", "always");
                if (sallyMode.equals("always")) {
                    speakOut(sally_talk, "medication");
                }
            }
        });
    }


    /**
     * @description Fetch all meds details
     */
    private void getDrugs(){
        try{
            // An empty or unparseable cache makes the JSONObject constructor throw, so no adapter
            // is attached and the list stays empty. The same happens if any drug lacks a required
            // field, because the adapter is set only after the whole loop.
            String drugs = SharePrefUtil.getString(this, "medicationdrugs", "");
            JSONObject obj = new JSONObject(drugs);
            Iterator<String> keys = obj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                JSONObject drug = obj.getJSONObject(key);
                int noOfPills = drug.getInt("pills");
                String instruction = drug.getString("instructions");
                Boolean morning=false, afternoon=false, noon=false, night = false;
                Boolean monday=false,tuesday=false,wednesday=false,thursday=false,friday=false,saturday=false,sunday=false;
                JSONArray days = drug.getJSONArray("days");
                JSONArray times = drug.getJSONArray("times");
                // Day codes set flags; unknown codes are ignored and repeats set the same flag
                // once. With ["mon","fri"] only monday and friday become true.
                for(int x=0; x<days.length(); x++){
                    if(days.getString(x).equals("mon")){
                        monday=true;
                    }if(days.getString(x).equals("tue")){
                        tuesday=true;
                    }if(days.getString(x).equals("wed")){
                        wednesday=true;
                    }if(days.getString(x).equals("thu")){
                        thursday=true;
                    }if(days.getString(x).equals("fri")){
                        friday=true;
                    }if(days.getString(x).equals("sat")){
                        saturday=true;
                    }if(days.getString(x).equals("sun")){
                        sunday=true;
                    }
                }

                for(int x=0; x<times.length(); x++){
                    if(times.getString(x).equals("morning")){
                        morning=true;
                    }if(times.getString(x).equals("noon")){
                        noon=true;
                    }if(times.getString(x).equals("afternoon")){
                        afternoon=true;
                    }if(times.getString(x).equals("night")){
                        night=true;
                    }
                }

                // The last argument keeps the drug's full JSON text alongside the parsed fields.
                testMeds.add(new Med(key,noOfPills,morning,noon,afternoon,night,monday,tuesday,wednesday,thursday,friday,saturday,sunday, instruction,
                        obj.getJSONObject(key).toString()));
            }

            // getDrugs runs once per onCreate, so testMeds is filled and wrapped in a new adapter
            // once per launch.
            MedAdapter adapter = new MedAdapter(EditMedication.this, testMeds);
            medList.setAdapter(adapter);
        }catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Holds the activity itself, so taps can read its isEdit and uid fields and start activities
     * from it.
     */
    private static class MedAdapter extends RecyclerView.Adapter<EditMedication.MedAdapter.MedsViewHolder> {
        private String[] times_a_day;
        private EditMedication context;
        private ArrayList<Med> myDrugs;

        public MedAdapter(EditMedication context, ArrayList<Med> myDrugs) {
            this.context = context;
            this.myDrugs = myDrugs;
            // The array is indexed by dose count in onBindViewHolder, so it needs at least four
            // entries for a drug taken at all four times.
            times_a_day = context.getResources().getStringArray(R.array.support_subjects);
        }

        @Override
        public EditMedication.MedAdapter.MedsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_med_item, parent, false);
            return new EditMedication.MedAdapter.MedsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EditMedication.MedAdapter.MedsViewHolder holder, final int position) {
            // Appending an empty string turns the pill count into text; setText with a bare int
            // would be treated as a resource id.
            holder.noOfPills.setText(myDrugs.get(position).getNumberOfPills()+"");
            holder.medName.setText(myDrugs.get(position).getName());
            String days = "";
            String times = "";
            int dayCount = 0;
            int timeCount = 0;

            // Times are appended as Morning, Afternoon, Noon, Night, each followed by a comma, so
            // morning plus night gives "Morning,Night,". This order differs from the order
            // getDrugs checks them, and these exact strings are passed to AddMedication.
            if(myDrugs.get(position).isMorning()){
                times+="Morning,";
                timeCount++;
            }
            if(myDrugs.get(position).isAfternoon()){
                times+="Afternoon,";
                timeCount++;
            } if(myDrugs.get(position).isNoon()){
                times+="Noon,";
                timeCount++;
            } if(myDrugs.get(position).isNight()){
                times+="Night,";
                timeCount++;
            }

            // The index is the time count minus one. One dose time selects entry 0 and four select
            // entry 3; a drug with no recognised time shows no entry.
            holder.medTimes.setText(timeCount > 0 ? times_a_day[timeCount-1] : "");

            // Days build the same way, so Monday plus Friday gives "Monday,Friday,".
            if(myDrugs.get(position).isMonday()){
                days+="Monday,";
                dayCount++;
            }if(myDrugs.get(position).isTuesday()){
                days+="Tuesday,";
                dayCount++;
            }if(myDrugs.get(position).isWednesday()){
                days+="Wednesday,";
                dayCount++;
            }if(myDrugs.get(position).isThursday()){
                days+="Thursday,";
                dayCount++;
            }if(myDrugs.get(position).isFriday()){
                days+="Friday,";
                dayCount++;
            }if(myDrugs.get(position).isSaturday()){
                days+="Saturday,";
                dayCount++;
            }if(myDrugs.get(position).isSunday()){
                days+="Sunday,";
                dayCount++;
            }

            // Zero days falls through to the last branch and shows "0 days a week"; three days
            // shows "3 days a week".
            if(dayCount == 1) {
                holder.medDays.setText("1 day a week");
            }else if(dayCount == 7) {
                holder.medDays.setText("Everyday");
            }else{
                holder.medDays.setText(dayCount+" days a week");
            }

            holder.medInstructions.setText(myDrugs.get(position).getInstruction());

            // Copied into effectively final locals so the anonymous listener can capture them.
            String finalTimes = times;
            String finalDays = days;
            // The listener captures the bind-time position and uses it to read myDrugs when
            // tapped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is read from the activity at tap time, not at bind time.
                    if(context.isEdit){
                        Intent intent = new Intent(context,AddMedication.class);
                        intent.putExtra("times",finalTimes);
                        intent.putExtra("days", finalDays);
                        intent.putExtra("pills", myDrugs.get(position).getNumberOfPills());
                        intent.putExtra("drug", myDrugs.get(position).getName());
                        intent.putExtra("instructions", myDrugs.get(position).getInstruction());
                        context.startActivity(intent);
                    }else{
                        deleteMed(myDrugs.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return myDrugs.size();
        }

        Med getItem(int position) {
            return myDrugs.get(position);
        }



        /**
         * Shows a warning dialog whose cancel slot is labelled with the proceed text and runs
         * delete. The confirm slot carries the upper-cased cancel text and only dismisses, so
         * nothing is sent until proceed is chosen.
         */
        private void deleteMed(final Med med){
            SweetAlertDialog dialog = new SweetAlertDialog(context,SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText(context.getString(R.string.stop_this_medication))
                    .setContentText(context.getString(R.string.you_are_about_to_remove_drug))
                    .setCancelButton(context.getString(R.string.proceed), dialog1 -> {
                        dialog1.dismissWithAnimation();
                        delete(med);
                    }).setConfirmButton(context.getString(R.string.cancel).toUpperCase(),
                    SweetAlertDialog::dismissWithAnimation).show();
        }

        /**
         * Posts the removal to API.URL_MEDICATIONS, keeping a loading dialog on screen until a
         * response or an error arrives.
         */
        private void delete(Med med){
            SweetAlertDialog dialog = helpers.showLoading(context, context.getString(R.string.stopping));
            StringRequest reminderRequest = new StringRequest(Request.Method.POST, API.URL_MEDICATIONS, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        dialog.dismissWithAnimation();
                        JSONObject obj = new JSONObject(response);
                        try {
                            // Only a "status" of "success" counts. Any other value, a missing key
                            // or a non-JSON body ends in the same unable-to-delete toast.
                            if (obj.getString("status").equals("success")) {
                                // Asks helpers to reload the medication, calendar and drug data
                                // before the success dialog is shown.
                                helpers.getMedications(context);
                                helpers.getCalendar(context);
                                helpers.getMedicationDrugs(context);
                                SweetAlertDialog dialog = new SweetAlertDialog(context,SweetAlertDialog.SUCCESS_TYPE);
                                dialog.setTitleText(context.getString(R.string.medication_stopped))
                                        .setContentText(context.getString(R.string.med_removed_successfully))
                                        .setConfirmButton(context.getString(R.string.refresh),
                                                new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog dialog) {
                                                        dialog.dismissWithAnimation();
                                                        // Finishes and relaunches with the same intent, so
                                                        // the "type" extra and delete mode carry over; both
                                                        // transitions are zeroed so the reload looks
                                                        // instant.
                                                        context.finish();
                                                        context.overridePendingTransition(0, 0);
                                                        context.startActivity(context.getIntent());
                                                        context.overridePendingTransition(0, 0);
                                                    }
                                                }).show();
                            }else {
                                Toast.makeText(context, context.getString(R.string.unable_to_delete_medication), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e) {
                            Log.e("deleteMed", e.toString());
                            Toast.makeText(context, context.getString(R.string.unable_to_delete_medication), Toast.LENGTH_LONG).show();
                        }
                    }catch(Exception e) {
                        Log.e("deleteMed", e.toString());
                        Toast.makeText(context, context.getString(R.string.unable_to_delete_medication), Toast.LENGTH_LONG).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures dismiss the loading dialog and show a network
                    // toast; nothing is retried.
                    dialog.dismissWithAnimation();
                    Log.e("alli", error.toString());
                    Toast.makeText(context, context.getString(R.string.network_has_error), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("delete",context.uid);
                    params.put("drug", med.getName());
                    return params;
                }
            };
            // Queued on the shared request queue under the tag "deleteMed".
            AppSingleton.getInstance(context).addToRequestQueue(reminderRequest,"deleteMed");
        }

        /**
         * Caches the five text views of edit_med_item so binding does not repeat the lookups.
         */
        private static class MedsViewHolder extends RecyclerView.ViewHolder {
            TextView noOfPills;
            TextView medName;
            TextView medTimes;
            TextView medDays;
            TextView medInstructions;

            MedsViewHolder(View itemView) {
                super(itemView);
                this.noOfPills = itemView.findViewById(R.id.noOfPills);
                this.medName = itemView.findViewById(R.id.medName);
                this.medTimes = itemView.findViewById(R.id.medTimes);
                this.medDays = itemView.findViewById(R.id.medDays);
                this.medInstructions = itemView.findViewById(R.id.medInstruction);
            }
        }
    }
}
