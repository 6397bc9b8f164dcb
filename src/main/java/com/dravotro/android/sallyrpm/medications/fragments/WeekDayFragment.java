/*
 * Builds the medication screen for one day of a weekly schedule. newDay stores the day's JSON text
 * as a fragment argument. onCreateView reads the user's four slot times from default shared
 * preferences and formats them into section titles. It then splits the day's JSON into morning,
 * noon, afternoon and night lists of Med and shows a section only when its list has entries. Each
 * visible list gets a MedTimesAdapter that shows pill counts and names. Tapping a row speaks the
 * drug's instructions and shows them in a dialog through the host ViewSchedule activity.
 */
package com.dravotro.android.sallyrpm.medications.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.medications.ViewSchedule;
import com.dravotro.android.sallyrpm.models.Med;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the schedule; which day it shows comes only from the argument that newDay sets.
 */
public class WeekDayFragment extends Fragment {
    private static final String TAG = "week_day";
    /**
     * Bundle key under which newDay stores the day's JSON text and onCreateView reads it back.
     */
    private static final String ARG_SECTION_DAY = "Day";
    /**
     * Set in onCreateView and handed to every adapter, which uses it for strings, speech and
     * dialogs.
     */
    public ViewSchedule activity;

    /**
     * day_of_week should be a JSON object text with morning, noon, afternoon and night keys, each
     * holding a JSON array text or "", e.g.
     * {"morning":"[{\"drug\":\"drugA\",\"pills\":2}]","noon":"","afternoon":"","night":""}.
     */
    public static WeekDayFragment newDay(String day_of_week) {
        WeekDayFragment fragmentDay = new WeekDayFragment();

        // Putting the day in the arguments lets the system recreate the fragment later with the
        // same day.
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_DAY, day_of_week);
        fragmentDay.setArguments(args);
        return fragmentDay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_med_view, container, false);
        // This cast requires the host to be a ViewSchedule; any other host throws
        // ClassCastException here.
        activity = (ViewSchedule) getActivity();
        TextView morningTitle = rootView.findViewById(R.id.mornListTitle);
        TextView noonTitle = rootView.findViewById(R.id.noonListTitle);
        TextView afternoonTitle = rootView.findViewById(R.id.afternoonListTitle);
        TextView nightTitle = rootView.findViewById(R.id.nightListTitle);
        // Each slot time falls back to its default, such as "8:00" for morning, when no value has
        // been saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String morn = sharedPreferences.getString("morning", "8:00");
        String noon = sharedPreferences.getString("noon", "12:00");
        String afternoon = sharedPreferences.getString("afternoon", "16:00");
        String night = sharedPreferences.getString("night", "20:00");
        // Settings stores "H:mm": "16:00" is shown by out as "4:00 PM", and "8:30" as "8:30 AM".
        SimpleDateFormat in = new SimpleDateFormat("H:mm", Locale.ENGLISH);
        SimpleDateFormat out = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        // Parsing stops at the first value that fails, so only the dates parsed before it are set.
        Date mornD = null, afternoonD = null, nightD = null, noonD = null;
        try {
            mornD = in.parse(morn);
            noonD = in.parse(noon);
            afternoonD = in.parse(afternoon);
            nightD = in.parse(night);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each title is the slot name in upper case with its time in brackets, e.g. afternoon with
        // the default 16:00 ends in "(4:00 PM)".
        morningTitle.setText(getString(R.string.morning).toUpperCase() +" ("+ out.format(mornD)+")");
        noonTitle.setText(getString(R.string.noon).toUpperCase()+" ("+ out.format(noonD)+")");
        afternoonTitle.setText(getString(R.string.afternoon).toUpperCase()+" ("+ out.format(afternoonD)+")");
        nightTitle.setText(getString(R.string.night).toUpperCase()+" ("+ out.format(nightD)+")");
        RecyclerView mornList = rootView.findViewById(R.id.mornList);
        RecyclerView noon_list = rootView.findViewById(R.id.noonList);
        RecyclerView after_List = rootView.findViewById(R.id.afternoonList);
        RecyclerView night_List = rootView.findViewById(R.id.nightList);
        // One list per slot; a list left empty here hides its title and RecyclerView further down.
        ArrayList<Med> mMeds = new ArrayList<>();
        ArrayList<Med> nMeds = new ArrayList<>();
        ArrayList<Med> aMeds = new ArrayList<>();
        ArrayList<Med> niMeds = new ArrayList<>();

        Bundle bundle = this.getArguments();
        // With no arguments or an empty day string, all four lists stay empty and every section is
        // hidden.
        if (bundle != null) {
            String day = bundle.getString(ARG_SECTION_DAY);

            if (!day.equals("")) {
                try {
                    // Slots are parsed in the order morning, afternoon, noon, night; a missing key
                    // makes getString throw, which is caught below.
                    JSONObject d = new JSONObject(day);
                    //Get the morning jsonArray
                    if (!d.getString("morning").equals("")) {
                        JSONArray morning = new JSONArray(d.getString("morning"));
                        for (int i = 0; i < morning.length(); i++) {
                            JSONObject a1 = morning.getJSONObject(i);
                            // instructions is optional; the "" default is treated by the adapter
                            // the same as having no instructions.
                            String ins = "";
                            if (a1.has("instructions")) {
                                ins = a1.getString("instructions");
                            }
                            // drug and pills are required in every entry, and pills must read as
                            // an int, or the whole parse stops.
                            Med m = new Med(a1.getString("drug"), a1.getInt("pills"), ins);
                            mMeds.add(m);
                        }
                    }

                    //Get the afternoon jsonArray
                    if (!d.getString("afternoon").equals("")) {
                        JSONArray afternoon_j = new JSONArray(d.getString("afternoon"));
                        for (int i = 0; i < afternoon_j.length(); i++) {
                            JSONObject a2 = afternoon_j.getJSONObject(i);
                            String ins = "";
                            if (a2.has("instructions")) {
                                ins = a2.getString("instructions");
                            }
                            Med m = new Med(a2.getString("drug"), a2.getInt("pills"), ins);
                            aMeds.add(m);
                        }
                    }

                    //Get Noon jsonArray
                    if (!d.getString("noon").equals("")) {
                        JSONArray noon_j = new JSONArray(d.getString("noon"));
                        for (int i = 0; i < noon_j.length(); i++) {
                            JSONObject n1 = noon_j.getJSONObject(i);
                            String ins = "";
                            if (n1.has("instructions")) {
                                ins = n1.getString("instructions");
                            }
                            Med m = new Med(n1.getString("drug"), n1.getInt("pills"), ins);
                            nMeds.add(m);
                        }
                    }

                    //Get night jsonArray
                    if (!d.getString("night").equals("")) {
                        JSONArray night_j = new JSONArray(d.getString("night"));
                        for (int i = 0; i < night_j.length(); i++) {
                            JSONObject ni = night_j.getJSONObject(i);
                            String ins = "";
                            if (ni.has("instructions")) {
                                ins = ni.getString("instructions");
                            }
                            Med m = new Med(ni.getString("drug"), ni.getInt("pills"), ins);
                            niMeds.add(m);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

            }

        }

        // A new adapter is built on each view creation, wrapping the list filled above.
        if (mMeds.size() > 0) {
            morningTitle.setVisibility(View.VISIBLE);
            mornList.setVisibility(View.VISIBLE);
            MedTimesAdapter mAdapter = new MedTimesAdapter(activity, mMeds);
            mornList.setAdapter(mAdapter);
        } else {
            morningTitle.setVisibility(View.GONE);
            mornList.setVisibility(View.GONE);
        }

        if (aMeds.size() > 0) {
            afternoonTitle.setVisibility(View.VISIBLE);
            after_List.setVisibility(View.VISIBLE);
            MedTimesAdapter aAdapter = new MedTimesAdapter(activity, aMeds);
            after_List.setAdapter(aAdapter);
        } else {
            afternoonTitle.setVisibility(View.GONE);
            after_List.setVisibility(View.GONE);
        }

        if (nMeds.size() > 0) {
            noonTitle.setVisibility(View.VISIBLE);
            noon_list.setVisibility(View.VISIBLE);
            MedTimesAdapter nAdapter = new MedTimesAdapter(activity, nMeds);
            noon_list.setAdapter(nAdapter);
        } else {
            noonTitle.setVisibility(View.GONE);
            noon_list.setVisibility(View.GONE);
        }

        if (niMeds.size() > 0) {
            nightTitle.setVisibility(View.VISIBLE);
            night_List.setVisibility(View.VISIBLE);
            MedTimesAdapter niAdapter = new MedTimesAdapter(activity, niMeds);
            night_List.setAdapter(niAdapter);
        } else {
            nightTitle.setVisibility(View.GONE);
            night_List.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Binds one slot's Med list to rows showing pill count and name, and makes each row open that
     * drug's instructions.
     */
    public static class MedTimesAdapter extends RecyclerView.Adapter<MedTimesAdapter.TimesViewHolder> {

        /**
         * Holds the same list object passed in by onCreateView; the constructor does not copy it.
         */
        private ArrayList<Med> myMeds;
        private ViewSchedule context;
        private ItemClickListener mClickListener;


        public MedTimesAdapter(ViewSchedule context, ArrayList<Med> myMeds) {
            this.context = context;
            this.myMeds = myMeds;
        }

        @Override
        public TimesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from med_item without attaching, since RecyclerView adds it
            // itself.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.med_item, parent, false);
            return new TimesViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TimesViewHolder viewHolder, final int position) {
            // The int is turned into text by appending "", because TextView.setText(int) would
            // treat it as a string resource id.
            viewHolder.noOfPills.setText(myMeds.get(position).getNumberOfPills() + "");
            viewHolder.medName.setText(myMeds.get(position).getName());

            // On click View
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String drugName = myMeds.get(position).getName();
                    String specialIns = myMeds.get(position).getInstruction();
                    String title;
                    // A null or empty instruction takes the else branch, where both the speech and
                    // the dialog use the generic no-instructions strings.
                    if(myMeds.get(position).getInstruction() != null && !myMeds.get(position).getInstruction().equals("")){
                        drugName = myMeds.get(position).getName();
                        specialIns = myMeds.get(position).getInstruction();
                        // sally_talk is assigned before it is spoken below, so the new text is
                        // what Sally says.
                        context.sally_talk = context.getString(R.string.special_ins_for_drug, drugName)+
                                ". "+myMeds.get(position).getInstruction();
                        // Title and content for the dialog are chosen here so the dialog code
                        // below serves both branches.
                        title = context.getString(R.string.drug_special_instructions, drugName);
                    }else{
                        context.sally_talk = context.getString(R.string.no_special_inst_for_med);
                        title = myMeds.get(position).getName();
                        specialIns = context.getString(R.string.no_special_instructions);
                    }
                    // The speech starts before the dialog is shown, so Sally reads the text while
                    // the alert appears.
                    context.speakOut(context.sally_talk, "schedule");
                    // A warning-style dialog shows the chosen title and instruction text with a
                    // single OK button.
                    new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(title)
                            .setContentText(specialIns)
                            .setConfirmButton("OK", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // OK only closes the dialog; it changes no schedule data.
                                    sDialog.dismissWithAnimation();
                                }
                            }).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count equals the list size, so an empty list shows no rows; onCreateView
            // hides such lists anyway.
            return myMeds.size();
        }

        /**
         * Returns the Med at the given index; an index outside the list throws
         * IndexOutOfBoundsException from ArrayList.
         */
        Med getItem(int id) {
            return myMeds.get(id);
        }

        /**
         * Stores the given listener in mClickListener, replacing any earlier one.
         */
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        /**
         * Callback shape for a row tap, receiving the tapped view and its position.
         */
        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }

        /**
         * Caches the row's two text views; mView is the whole row and serves as the click target.
         */
        public static class TimesViewHolder extends RecyclerView.ViewHolder {
            TextView noOfPills, medName;
            View mView;

            TimesViewHolder(View itemView) {
                super(itemView);
                mView = itemView;
                // Lookups run once per created holder, so binding a recycled row only sets text.
                noOfPills = itemView.findViewById(R.id.noOfPills);
                medName = itemView.findViewById(R.id.medName);
                mView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                    }
                });
            }
        }
    }

}
