/*
 * Shows a month calendar of stored health readings and medication doses, with a list of the
 * entries for the chosen day. onCreate sets up the calendar view, the month buttons and the list
 * adapter, then get() turns a JSON string from shared preferences into calendar events and shows
 * today's entries. Day clicks call showEvents, which refills the list the adapter shares and asks
 * it to redraw. The spoken prompt depends on the manage_med preference, read into manageMed at the
 * end of onCreate.
 */
package com.dravotro.android.sallyrpm.calendar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends SallyActivity {

    /**
     * Serves both as the log tag and as the shared-preferences key that get() reads the calendar
     * JSON from.
     */
    private static final String TAG = "calendar";

    private CompactCalendarView compactCalendarView;
    /**
     * Replaced in onCreate by a formatter in the locale built from the inherited language value,
     * so month titles follow that language.
     */
    private SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMMM - yyyy", Locale.getDefault());
    private EventsAdapter adapter;
    RecyclerView eventsList;

    /**
     * The adapter holds this very list instance, so showEvents must clear and refill it in place;
     * assigning a new list here would leave the adapter showing stale data.
     */
    private List<String> mutableBookings = new ArrayList<>();
    /**
     * Collects every reading and dose event built in get(), so they can be handed to the calendar
     * in a single addEvents call.
     */
    List<Event> mEvents;
    /**
     * Chooses between the medication-and-test prompt and the test-only prompt; it defaults to true
     * when the preference has never been set.
     */
    private boolean manageMed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        pageTitle(getString(R.string.calendar));

        setBackButton(findViewById(R.id.img_back));

        sally = findViewById(R.id.sally);
        loadSequenz();
        // Tapping the assistant toggles speech: it stops a running utterance, or else speaks the
        // prompt that fits manageMed.
        sally.setOnClickListener(v -> {
            if (isSpeaking()) {
                stopSpeaking();
            } else {
                if(manageMed)
                    speakOut(getString(R.string.pls_click_date_for_med_and_test), "events");
                else
                    speakOut(getString(R.string.pls_click_date_for_test), "events");
            }
        });

        eventsList = findViewById(R.id.events_list);
        eventsList.setLayoutManager(new LinearLayoutManager(this));

        /*******
         ** SETUP
         *******/

        final ImageButton btn = findViewById(R.id.prev_button);
        final ImageButton btn_next = findViewById(R.id.next_button);
        final TextView textView = findViewById(R.id.monthTitle);

        // Hands the adapter the mutableBookings reference, not a copy.
        adapter = new EventsAdapter(mutableBookings);
        eventsList.setAdapter(adapter);

        dateFormatForMonth = new SimpleDateFormat("MMMM - yyyy", new Locale(language));

        compactCalendarView = findViewById(R.id.compactcalendar_view);
        // The title starts on the first day of the current month, before any day is clicked.
        textView.setText(dateFormatForMonth.format(compactCalendarView.getFirstDayOfCurrentMonth()));
        compactCalendarView.setLocale(TimeZone.getDefault(), new Locale(language));
        compactCalendarView.setUseThreeLetterAbbreviation(true);
        compactCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        compactCalendarView.setIsRtl(false);
        compactCalendarView.displayOtherMonthDays(false);
        compactCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);

        mEvents = new ArrayList<>();
        compactCalendarView.invalidate();


        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {

            @Override
            public void onDayClick(Date dateClicked) {
                // A clicked day also rewrites the title, formatted as month and year, then fills
                // the list with that day's entries.
                textView.setText(dateFormatForMonth.format(dateClicked));
                showEvents(dateClicked);

            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Keeps the title in step when the calendar is swiped or scrolled by the buttons
                // below.
                textView.setText(dateFormatForMonth.format(firstDayOfNewMonth));
            }
        });

        btn.setOnClickListener(v -> compactCalendarView.scrollLeft());

        btn_next.setOnClickListener(v -> compactCalendarView.scrollRight());

        get();
        // manageMed is only consulted when a prompt is spoken, so reading it after the events load
        // is enough for the click handler.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        manageMed = preferences.getBoolean("manage_med", true);
    }

    @Override
    public void onInit(int status) {
        // Skips the automatic prompt when the inherited savedState flag is set.
        if (savedState)
            return;
        // The work runs on a background thread; the prompt is spoken only after a successful
        // text-to-speech start and when the "sally" preference is "always", which is also its
        // default.
        AsyncTask.execute(() -> {
            if (status == TextToSpeech.SUCCESS) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (Objects.equals(sp.getString("sally", "always"), "always")) {
                    if(manageMed)
                        speakOut(getString(R.string.pls_click_date_for_med_and_test), "events");
                    else
                        speakOut(getString(R.string.pls_click_date_for_test), "events");
                    }
            }
        });
    }
    /**
     * Expects an object with a "readings" array and an optional "medications" array. Any exception
     * lands in the catch, which only logs it; since addEvents comes last inside the try, nothing
     * collected before the failure reaches the calendar.
     */
    private void get() {
        try {
            String str = SharePrefUtil.getString(this, TAG, "");
            JSONObject jsonObject = new JSONObject(str);
            JSONArray json_arr = jsonObject.getJSONArray("readings");
            for (int i = 0; i < json_arr.length(); i++) {
                JSONObject obj = json_arr.getJSONObject(i);
                // Keeps the part of date_added before the first space, so a value of the form
                // "yyyy-MM-dd hh:mm:ss" becomes "yyyy-MM-dd" for milliseconds().
                String date = obj.getString("date_added").split(" ")[0];
                String type;
                String value = "";

                int t = obj.getInt("type");
                String data = obj.getString("data");
                // The "data" field is itself a JSON string and is parsed separately. For type 0
                // and any type without a branch, value stays empty, so the text ends in ", ".
                JSONObject d = new JSONObject(data);
                if (t == 0) {
                    type = "ECG";
                } else if (t == 1) {
                    type = "BPM";
                    // For sys 120, dys 80 and pulse 70 this yields "120/80 70", and the event text
                    // becomes "Test: BPM, 120/80 70". The "Test:" prefix is what the adapter uses
                    // to color the row.
                    value = d.getString("sys") + "/" + d.getString("dys") + " " + d.getString("pulse");
                } else if (t == 2) {
                    type = "SpO2";
                    value = d.getString("value") + "%";
                } else if (t == 3) {
                    type = "TEMP";
                    value = d.getString("value") + "°F";
                } else if (t == 5) {
                    type = "WEIGHT";
                    value = d.getString("value") + "lbs";
                } else if (t == 6) {
                    type = "GLUCOSE";
                    value = d.getString("value") + "mg/dL";
                } else  {
                    type = "TEST";
                }
                mEvents.add(new Event(Color.BLACK, milliseconds(date), "Test: " + type + ", " + value));
            }
            Log.e(TAG, "get: Check point");
            // optJSONArray returns null when the key is absent or not an array, so readings alone
            // still load.
            if (jsonObject.optJSONArray("medications") != null) {
                JSONArray medication = jsonObject.getJSONArray("medications");
                Log.e(TAG, "get: " + medication.toString());
                for (int i = 0; i < medication.length(); i++) {
                    JSONObject obj = medication.getJSONObject(i);
                    String date = obj.getString("date");
                    // Each time-of-day slot holds a JSON array encoded as a string; an empty
                    // string means no doses in that slot. A missing slot key makes getString throw
                    // and aborts the whole load.
                    if (!obj.getString("morning").equals("")) {
                        JSONArray morning = new JSONArray(obj.getString("morning"));
                        for (int j = 0; j < morning.length(); j++) {
                            JSONObject med = morning.getJSONObject(j);
                            String type;
                            String value;
                            value = med.getString("drug");
                            type = med.getString("pills");
                            // With pills "2" and drug "X" the text is "2 X , Morning". It lacks
                            // "Test:", so the adapter shows it as a medication row.
                            mEvents.add(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Morning"));
                            // Besides the entry on its own date, each dose gets eight weekly
                            // copies, giving nine entries in all.
                            addfor2Months(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Morning"));
                        }
                    }
                    if (!obj.getString("noon").equals("")) {
                        JSONArray noon = new JSONArray(obj.getString("noon"));
                        for (int j = 0; j < noon.length(); j++) {
                            JSONObject med = noon.getJSONObject(j);
                            String type;
                            String value;
                            value = med.getString("drug");
                            type = med.getString("pills");
                            mEvents.add(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Noon"));
                            addfor2Months(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Noon"));
                        }
                    }
                    if (!obj.getString("afternoon").equals("")) {
                        JSONArray afternoon = new JSONArray(obj.getString("afternoon"));
                        for (int j = 0; j < afternoon.length(); j++) {
                            JSONObject med = afternoon.getJSONObject(j);
                            String type;
                            String value;
                            value = med.getString("drug");
                            type = med.getString("pills");
                            mEvents.add(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Afternoon"));
                            addfor2Months(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Afternoon"));
                        }
                    }

                    if (!obj.getString("night").equals("")) {
                        JSONArray night = new JSONArray(obj.getString("night"));
                        for (int j = 0; j < night.length(); j++) {
                            JSONObject med = night.getJSONObject(j);
                            String type;
                            String value;
                            value = med.getString("drug");
                            type = med.getString("pills");
                            mEvents.add(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Night"));
                            addfor2Months(new Event(Color.BLACK, milliseconds(date), type + " " + value + " , Night"));
                        }
                    }
                }
            }
            // All events are added at once, after both arrays have been read.
            compactCalendarView.addEvents(mEvents);
            // Shows today's entries first, before any day is clicked.
            showEvents(new Date());
        } catch (Exception x) {
            Log.e(TAG, x.toString());
        }
    }
    /**
     * Parses "yyyy-MM-dd" in the default time zone, giving local midnight. On a parse failure it
     * returns 0, which places the event at the epoch.
     */
    private long milliseconds(String date){
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return f.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
    // Repeats the event weekly for the next 8 weeks
    private void addfor2Months(Event event){
        // For a dose on day D the copies land on D+7 through D+56 days, each carrying the same
        // text as the original.
        Long val = event.getTimeInMillis();
        for (int i = 0; i < 8; i++) {
            // The steps are fixed 168-hour offsets, not calendar weeks.
            val += DateUtils.WEEK_IN_MILLIS;
            mEvents.add(new Event(Color.BLACK, val, event.getData()));
        }
    }

    /**
     * The calendar looks up the events for the given day. If it returns null, the list keeps
     * whatever it showed before. Either way the list then scrolls back to its first row.
     */
    private void showEvents(Date time) {

        List<Event> events = compactCalendarView.getEvents(time);
        if (events != null) {
            mutableBookings.clear();
            for (Event event : events) {
                mutableBookings.add(((String) event.getData()));
            }
            adapter.notifyDataSetChanged();
        }

        // The cast relies on the LinearLayoutManager that onCreate sets on this list.
        LinearLayoutManager llm = (LinearLayoutManager) eventsList.getLayoutManager();
        //noinspection ConstantConditions
        llm.smoothScrollToPosition(eventsList, null, 0);
    }

    /**
     * Shows one row per event string. It reads the caller's list directly, so it reflects any
     * change once notified.
     */
    public static class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventsViewHolder> {

        private List<String> myEvents;

        EventsAdapter(List<String> data) {
            this.myEvents = data;
        }

        @NonNull
        @Override
        public EventsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_med_item, parent, false);
            return new EventsViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull EventsViewHolder holder, int position) {
            // Rows containing "Test:" get an orange bar with the status view shown; all others get
            // a green bar with it hidden. Both branches set visibility because recycled holders
            // keep the state of their previous row.
            if (myEvents.get(position).contains("Test:")) {
                holder.eventColor.setBackgroundColor(Color.parseColor("#ffb822"));
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.eventColor.setBackgroundColor(Color.parseColor("#3ab44c"));
                holder.status.setVisibility(View.GONE);
            }
            holder.eventName.setText(myEvents.get(position));
            // Each bind, including a rebind while scrolling, fades the row from 10% to full
            // opacity over 200 ms.
            AnimateIn(holder.itemView);
        }

        private void AnimateIn(View viewToAnimate) {
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(200);
            viewToAnimate.startAnimation(anim);
        }

        @Override
        public int getItemCount() {
            return myEvents.size();
        }

        /**
         * Returns the string at the given position in the shared list.
         */
        String getItem(int pos) {
            return myEvents.get(pos);
        }

        /**
         * Looks up the color bar, status and name views once, so binding does not search the
         * layout again.
         */
        static class EventsViewHolder extends RecyclerView.ViewHolder {
            View eventColor;
            TextView status;
            TextView eventName;

            EventsViewHolder(@NonNull View itemView) {
                super(itemView);
                eventColor = itemView.findViewById(R.id.eventColor);
                status = itemView.findViewById(R.id.medStatus);
                eventName = itemView.findViewById(R.id.medName);
            }
        }
    }
}
