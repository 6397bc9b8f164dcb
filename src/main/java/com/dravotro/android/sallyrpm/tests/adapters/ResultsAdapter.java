/*
 * Feeds a RecyclerView with test readings. onCreateViewHolder inflates a result_item row, and
 * ResultsViewHolder looks up its child views once. onBindViewHolder then fills them from the
 * TestResult at the same position. Each row's label, icon, unit suffix and analysis color are
 * chosen by matching words inside the reading's name. The adapter keeps the caller's list by
 * reference instead of copying it, so addData and getItemCount work on that same list.
 */
package com.dravotro.android.sallyrpm.tests.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.models.TestResult;
import com.dravotro.android.sallyrpm.utils.helpers;

import java.util.List;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultsViewHolder> {

    private int[] images = {R.drawable.bpm, R.drawable.thermometer, R.drawable.spo2, R.drawable.covid_19};
    private List<TestResult> testResults;
    private Context context;

    public static class ResultsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parent;
        TextView test_result, test_name, test_date, test_analysis, pulse;
        ImageView test_image;
        View mView;

        /**
         * Finds each child view once per inflated row, so rebinding a recycled row only has to set
         * text, colors and visibility.
         */
        public ResultsViewHolder(View v) {
            super(v);
            mView = v;
            parent= v.findViewById(R.id.parent);
            test_result= v.findViewById(R.id.test_result);
            pulse= v.findViewById(R.id.pulse);
            test_name= v.findViewById(R.id.test_name);
            test_image= v.findViewById(R.id.test_image);
            test_date= v.findViewById(R.id.test_date);
            test_analysis= v.findViewById(R.id.test_analysis);

            //add onClick listener event
            mView.setOnClickListener(view -> {
                int position = getAdapterPosition();

            });


        }
    }


    @Override
    public ResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against parent so the row gets proper layout params, but with attachToRoot
        // false, because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_item, parent, false);
        return new ResultsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResultsViewHolder holder, int position) {
        //set test date
        holder.test_date.setText(helpers.formatDate(testResults.get(position).getDate()));

        //get test results and analysis
        String result = testResults.get(position).getResult();
        // Name and analysis are lower-cased so the checks below ignore case. Both must be
        // non-null, or toLowerCase throws NullPointerException.
        String name = testResults.get(position).getName().toLowerCase();
        String analysis = testResults.get(position).getAnalysis().toLowerCase();
        // The branches are tried in order and the first substring match wins. A name such as
        // "Blood Glucose" is therefore shown as blood pressure with a pulse line, never as
        // glucose.
        int image;
        // A recycled row may still hold the last reading's pulse, analysis or hidden icon.
        holder.pulse.setVisibility(View.GONE);
        holder.test_analysis.setText("");
        holder.test_image.setVisibility(View.VISIBLE);

        //check the type of test
        if (name.contains("blood")) {
            name = context.getString(R.string.blood_pressure);
            image  = R.drawable.bpm;

            //show pulse value for BP results
            holder.pulse.setVisibility(View.VISIBLE);
            // Only this branch reads the pulse, so it must be non-null for blood readings alone.
            String pulse = testResults.get(position).getPulse().toLowerCase();
            holder.pulse.setText(pulse);

            //check for analysis and set colors and text by analysis
            if (analysis.equals("low")) {
                //set low result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorBlue));
            } else if (analysis.equals("normal")) {
                //set normal result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorGreen));
            } else {
                //set abnormal results value
                holder.test_analysis.setText(analysis.toUpperCase());
                // Blood pressure is the only branch with a catch-all. Any analysis other than low
                // or normal, including an empty one, is shown in red.
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorRed));
            }

        } else if (name.contains("temp")) {
            name = context.getString(R.string.temperature);
            // A temperature result of "98.6" is shown as "98.6°F". The unit is appended to the raw
            // text, with no conversion of the value.
            result += "\u00B0F";
            image = R.drawable.thermometer;

            //check for analysis and set colors and text by analysis
            if (analysis.equals("low")) {
                //set low result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorBlue));
            } else if (analysis.equals("normal")) {
                //set normal result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorGreen));
            } else if (analysis.equals("high")){
                //set abnormal results value
                holder.test_analysis.setText(analysis.toUpperCase());
                // Temperature and SpO2 handle only low, normal and high. Any other analysis keeps
                // the blank text set before the branches.
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorRed));
            }

        } else if (name.contains("spo2")) {
            //check for analysis and set colors and text by analysis
            result += "%";
            if (analysis.equals("low")) {
                //set low result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorBlue));
            } else if (analysis.equals("normal")) {
                //set normal result values
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorGreen));
            } else if (analysis.equals("high")){
                //set abnormal results value
                holder.test_analysis.setText(analysis.toUpperCase());
                holder.test_analysis.setTextColor(context.getResources().getColor(R.color.colorRed));
            }
            name = "SpO2";
            image = R.drawable.spo2;

        } else if(name.contains("weight")) {
            // Weight, glucose and Covid-19 rows never set the analysis, so it stays at the blank
            // set before the branches.
            name = context.getString(R.string.weight);
            result += "lbs";
            image = R.drawable.scale;

        } else if (name.contains("glucose")) {
            name = context.getString(R.string.glucose);
            result += "mg/dL";
            image = R.drawable.glucose;

        } else if (name.contains("covid")) {
            name = "Covid-19";
            image = R.drawable.covid_19;

        } else {
            // An unmatched name hides the icon but still assigns a drawable, because image must
            // hold a value on every path for the shared code below. The row then shows the
            // lower-cased original name and the result with no unit.
            holder.test_image.setVisibility(View.GONE);
            image = R.drawable.broken_link;
        }

        holder.test_name.setText(name);
        holder.test_image.setImageDrawable(context.getResources().getDrawable(image));
        holder.test_result.setText(result);

    }


    /**
     * The list must be non-null, because getItemCount calls size on it. It must also be mutable,
     * because addData inserts into it.
     */
    public ResultsAdapter(Context context, List<TestResult> testResults) {
        this.context = context;
        this.testResults = testResults;
    }


    //adds a result data and refreshes RecyclerView layout
    public void addData(TestResult testResult) {
        // Inserting at index 0 puts the newest reading at the top and shifts every existing
        // position down by one. notifyDataSetChanged then redraws all rows to match the shifted
        // positions.
        testResults.add(0, testResult);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return testResults.size();
    }
}
