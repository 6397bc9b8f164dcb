/*
 * Draws a week of readings for one device code as a line chart. newDevice packs the code and a
 * JSON array string into the arguments. onViewCreated fills parallel per-day string lists from
 * that JSON, turns them into series with makeSet, and styles the chart and its axes. Code 1 gives
 * three series (systolic, diastolic, pulse) from three lists, and any other code gives one series
 * from mValues. addData later overwrites one day in those same lists and rebuilds the series, so
 * it needs onViewCreated to have set chart data first.
 */
package com.dravotro.android.sallyrpm.tests.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.dravotro.android.sallyrpm.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphViewFragment extends Fragment implements OnChartValueSelectedListener {
    private static final String ARG_DEVICE = "DEVICE";
    private static final String ARG_DATA = "DATA";
    private static final String TAG = "grid_view";
    /**
     * Parallel lists indexed by x position: mDays holds the label, and mValues, mDiastolic and
     * mPulse hold that day's reading as text, which is parsed only in makeSet.
     */
    private List<String> mDays = new ArrayList<>();
    private List<String> mValues = new ArrayList<>();
    private List<String> mDiastolic = new ArrayList<>();
    private List<String> mPulse = new ArrayList<>();
    /**
     * Series titles indexed by device code. onCreateView replaces this array with the devices
     * string array resource before onViewCreated or addData look anything up.
     */
    private String device[] = {"","Blood Pressure", "SpO2", "Temperature", "Covid-19", "Weight", "Glucose"};
    private String days[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private LineChart chart;
    private List<ILineDataSet> dataSets;

    /**
     * The code and data go into a Bundle rather than fields so the framework can restore them when
     * it recreates the fragment.
     */
    public static GraphViewFragment newDevice(int device, String data) {
        GraphViewFragment fragment = new GraphViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DEVICE, device);
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        this.device = getResources().getStringArray(R.array.devices);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This fragment is registered as the selection listener so its two callback methods
        // receive taps on points.
        chart = view.findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(true);
        chart.setGridBackgroundColor(Color.WHITE);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(false);
        // With x scaling off, drag and vertical zoom stay available while the day range keeps its
        // width, and with pinch zoom off the axes scale apart.
        chart.setScaleXEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundResource(R.color.colorPrimary);

        dataSets = new ArrayList<>();

        if (getArguments() != null) {
            String data = getArguments().getString(ARG_DATA);
            int device = getArguments().getInt(ARG_DEVICE);
            String[] days = getResources().getStringArray(R.array.days);
            // Every weekday starts at "0". makeSet skips zeros after index 0, so a day with no
            // reading leaves no point and the line joins its neighbours. The view may be made
            // again on the same instance, so the lists start empty.
            mValues.clear();
            mDiastolic.clear();
            mPulse.clear();
            mDays.clear();
            for (int day = 0; day < 7; day++) {
                mValues.add("0");
                mDiastolic.add("0");
                mPulse.add("0");
                mDays.add(days[day]);
            }

            try {
                JSONArray dataArray = new JSONArray(data);

                // Each record carries its reading as a nested JSON string under "data", so it is
                // parsed a second time. Records without a "day" key add nothing.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    JSONObject dataDataObj = new JSONObject(dataObj.getString("data"));
                    int position = -1;

                    if (dataObj.has("day")) {
                        // A known weekday overwrites its slot, so the last record for a day wins.
                        // An unknown day string becomes a new x position at the end, and its
                        // readings are appended below to the lists that this code uses.
                        if (mDays.contains(dataObj.getString("day"))) {
                            position = mDays.indexOf(dataObj.getString("day"));
                        } else {
                            mDays.add(dataObj.getString("day"));
                        }

                        if (device == 1) {
                            if (position == -1) {
                                mValues.add(dataDataObj.getString("sys"));
                                mDiastolic.add(dataDataObj.getString("dys"));
                                mPulse.add(dataDataObj.getString("pulse"));
                            } else {
                                mValues.set(position, dataDataObj.getString("sys"));
                                mDiastolic.set(position, dataDataObj.getString("dys"));
                                mPulse.set(position, dataDataObj.getString("pulse"));
                            }
                        } else {
                            if (position == -1) {
                                mValues.add(dataDataObj.getString("value"));
                            } else {
                                mValues.set(position, dataDataObj.getString("value"));
                            }
                        }

                    }
                }

                if (device == 1) {
                    LineDataSet set = makeSet(mValues, getString(R.string.systolic), 3f, 10f, "#3ab44c", "#3ab44c");
                    dataSets.add(set);

                    set = makeSet(mDiastolic, getString(R.string.diastolic), 3f, 10f, "#7f00ff", "#7f00ff");
                    dataSets.add(set);

                    // Pulse is drawn with a thinner line and smaller circles (2f and 8f against 3f
                    // and 10f) so it stands apart from the two pressure lines.
                    set = makeSet(mPulse, getString(R.string.pulse), 2f, 8f, "#e8748f", "#e8748f");
                    dataSets.add(set);
                } else {
                    LineDataSet set = makeSet(mValues, this.device[device], 3f, 10f, "#3ab44c", "#3ab44c");
                    dataSets.add(set);
                }

                if (mDays.size() > 0) {
                    LineData data1 = new LineData(dataSets);
                    // set data
                    chart.setData(data1);
                    chart.animateX(1500);

                    // get the legend
                    Legend legend = chart.getLegend();
                    legend.setTextSize(20f);
                    legend.setFormSize(18f);
                    legend.setForm(Legend.LegendForm.CIRCLE);

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawGridLines(false);
                    xAxis.setGranularity(1f);
                    // With the seven weekdays and no extra days, the axis runs from 0 to 6 and
                    // granularity 1 gives one label per whole step.
                    xAxis.setLabelCount(mDays.size() - 1);
                    xAxis.setAxisMaximum(mDays.size() - 1f);
                    xAxis.setTextSize(18f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        xAxis.setTypeface(getContext().getResources().getFont(R.font.exo_semibold));
                    }

                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getAxisLabel(float value, AxisBase axis) {
                            // The value is truncated and then clamped into mDays. With seven days,
                            // 3.7 shows index 3, 8.2 shows the last day at index 6, and a negative
                            // value shows the first day.
                            int index = (int) value;

                            if (index > mDays.size() - 1) {
                                index = mDays.size() - 1;
                            }

                            if (index < 0) {
                                index = 0;
                            }

                            return mDays.get(index);
                        }
                    });

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setTextSize(18f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        leftAxis.setTypeface(getContext().getResources().getFont(R.font.exo_semibold));
                    }
                    // The number of y labels follows the day count, for example 6 with seven days.
                    // False lets the chart round the label spacing instead of forcing that exact
                    // count.
                    leftAxis.setLabelCount(mDays.size() - 1, false);
                    leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                    leftAxis.setSpaceTop(15f);

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setEnabled(false);
                }
            } catch (Exception e) {
                // A JSON error or a non-numeric reading from makeSet lands here and is only
                // logged. If it happens before setData, the chart is left without data.
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * day must already be in mDays. If it is not, indexOf gives -1 and set throws. Codes 2, 3, 5
     * and 6 update mValues, and code 1 updates all three lists.
     */
    public void addData(int device, String day, String value, String sys, String dys, String pulse) {
        int d = mDays.indexOf(day);

        // Code 4 and any code not listed change no list, but the series are still rebuilt below
        // from the current lists.
        if (device == 3 || device == 2 || device == 5 || device == 6) {
            mValues.set(d, value);
        } else if (device == 1) {
            mValues.set(d, sys);
            mDiastolic.set(d, dys);
            mPulse.set(d, pulse);
        }

        // Clearing the list returned by getDataSets empties the chart data, so the old series are
        // dropped before the new ones are added.
        chart.getLineData().getDataSets().clear();

        // New series are rebuilt from the full updated lists and take the place of the old ones
        // in the chart data.
        if (device == 1) {
            LineDataSet set = makeSet(mValues, "Systolic", 3f, 10f, "#3ab44c", "#3ab44c");
            LineDataSet set1 = makeSet(mDiastolic, "Diastolic", 3f, 10f, "#7f00ff", "#7f00ff");
            LineDataSet set2 = makeSet(mPulse, "Pulse", 2f, 8f, "#e8748f", "#e8748f");

            chart.getLineData().addDataSet(set);
            chart.getLineData().addDataSet(set1);
            chart.getLineData().addDataSet(set2);
        } else {
            LineDataSet set = makeSet(mValues, this.device[device], 3f, 10f, "#3ab44c", "#3ab44c");
            chart.getLineData().addDataSet(set);
        }

        // The chart data recomputes its bounds from the new series here, and the animation that
        // follows redraws the chart.
        chart.getLineData().notifyDataChanged();

        chart.animateX(500);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Each text reading is converted to a float, and its list index is kept as x, so a skipped day
     * leaves a gap at its own weekday. For example, ["0","120","0","118"] gives (0,0), (1,120) and
     * (3,118). A non-numeric string makes Float.parseFloat throw out of this method.
     */
    private LineDataSet makeSet(List<String> points, String title, Float width, Float radius, String gradeStart, String gradeEnd) {
        ArrayList<Entry> values = new ArrayList<>();

        for (int i = 0; i < points.size(); i++) {
            float point = Float.parseFloat(points.get(i));

            // zero values past the first point are left out of the line
            if (point != 0 || i <= 0) {
                values.add(new Entry(i, point));
            }
        }

        // create a dataset
        LineDataSet set = new LineDataSet(values, title);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(Color.parseColor(gradeStart));
        set.setCircleColor(Color.parseColor(gradeEnd));
        set.setLineWidth(width);
        set.setValueTextSize(18f);
        // Values are hidden on the points. Wherever they are shown, the formatter rounds them to
        // whole numbers, so 98.6 appears as 99.
        set.setDrawValues(false);
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf(Math.round(value));
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            set.setValueTypeface(getContext().getResources().getFont(R.font.exo_semibold));
        }
        set.setValueTextColor(Color.parseColor(gradeEnd));
        set.setCircleRadius(radius);
        set.setFillAlpha(65);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));

        return set;
    }
}
