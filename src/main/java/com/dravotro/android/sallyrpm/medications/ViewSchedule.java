/*
 * Shows the medication schedule as one tab per weekday, each tab a WeekDayFragment built from that
 * day's entry in the "medications" JSON cached in shared preferences. onCreate wires the views and
 * then calls getMedications. That method fills TabAdapter, attaches it to the pager and tab strip,
 * selects today's tab and triggers the Sally prompt. TabAdapter keeps fragments and titles in two
 * parallel lists, which must be filled before it is attached.
 */
package com.dravotro.android.sallyrpm.medications;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.medications.fragments.WeekDayFragment;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class ViewSchedule extends SallyActivity {

    ViewPager viewPager;
    TabAdapter adapter;
    TabLayout tabs;
    private SweetAlertDialog dialog;
    private final String TAG="viewSchedule";
    public String uid="";
    /**
     * The literal default is replaced in onCreate by the click_on_a_medication string.
     */
    public String sally_talk = "Click on a medication to view its special instruction(s).";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        pageTitle(getString(R.string.medication_schedule));
        sally_talk = getString(R.string.click_on_a_medication);

        uid = SharePrefUtil.getString(this,"userid","");

        setBackButton(findViewById(R.id.img_back));

        //Sally
        sally = findViewById(R.id.sally);
        // A tap toggles speech: it stops playback in progress, otherwise it speaks the schedule
        // prompt.
        sally.setOnClickListener(view -> {
            if(isSpeaking()) {
                stopSpeaking();
            }else {
                speakOut(sally_talk, "schedule");
            }
        });

        findViewById(R.id.startContainer).setVisibility(View.GONE);
        viewPager = findViewById(R.id.container);
        tabs = findViewById(R.id.tabs);
        adapter = new TabAdapter(getSupportFragmentManager());
        dialog = new SweetAlertDialog(this);
        // Runs last, because getMedications needs viewPager, tabs and adapter to exist.
        getMedications();
    }

    @Override
    public void onInit(int i) {
        // Same start-up rule as the other screens: nothing is spoken when savedState is set, the
        // engine failed, or the "sally" preference is not "always".
        if(savedState){
            return;
        }
        AsyncTask.execute(() -> {
            if (i == TextToSpeech.SUCCESS) {
                //Send Instructions
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sallyMode = prefs.getString("sally", "always");
                if (sallyMode.equals("always")) {
                    speakOut(sally_talk, "schedule");
                }
            }
        });
    }

    public void getMedications(){
        try{
            // An empty or malformed cache makes the parse throw; the exception is logged and no
            // adapter is attached, so the pager stays empty.
            String med = SharePrefUtil.getString(this, "medications", "");
            JSONObject obj = new JSONObject(med);
            // Tabs are added from Sunday to Saturday, each only if its key exists, and each day's
            // value is passed to newDay as a string.
            if(obj.has("sun"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("sun")), getString(R.string.sun));
            if(obj.has("mon"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("mon")), getString(R.string.mon));
            if(obj.has("tue"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("tue")), getString(R.string.tue));
            if(obj.has("wed"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("wed")), getString(R.string.wed));
            if(obj.has("thu"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("thu")), getString(R.string.thu));
            if(obj.has("fri"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("fri")), getString(R.string.fri));
            if(obj.has("sat"))
                adapter.addFragment(WeekDayFragment.newDay(obj.getString("sat")), getString(R.string.sat));

            viewPager.setAdapter(adapter);
            tabs.setupWithViewPager(viewPager);

            Calendar c = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for
            // Sunday and 6 for Saturday. This matches the tab order when all seven days are
            // present.
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) -1;
            viewPager.setCurrentItem(dayOfWeek);
            // Simulates a tap on the Sally view, which speaks the prompt, or stops it if speech is
            // already playing.
            sally.performClick();
        }catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    public static class TabAdapter extends FragmentStatePagerAdapter {
        /**
         * Index i in both lists belongs to the same tab; addFragment is the only method that grows
         * them, and it always adds to both.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        TabAdapter(FragmentManager manager) {
            super(manager);
        }


        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}
