/*
 * Lists every reading for one device code as rows in a RecyclerView. newDevice stores the code and
 * a JSON array string as arguments. onCreateView turns each JSON record into a TestResult and
 * hands the list to ResultsAdapter. addNewData later adds a row through that adapter, so it relies
 * on onCreateView having created it first.
 */
package com.dravotro.android.sallyrpm.tests.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.models.TestResult;
import com.dravotro.android.sallyrpm.tests.adapters.ResultsAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFragment extends Fragment {
    private static final String ARG_DEVICE = "DEVICE";
    private static final String ARG_DATA = "DATA";
    private static final String TAG = "list_view";
    /**
     * Row titles indexed by device code, with index 0 empty.
     */
    private String device[] = {"","Blood Pressure", "SpO2", "Temperature", "Covid-19", "Weight", "Glucose"};
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<TestResult> resultsList = new ArrayList<>();
    private ResultsAdapter mAdapter;

    public static ListViewFragment newDevice(int device, String data) {
        ListViewFragment fragment = new ListViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DEVICE, device);
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);

        if (getArguments() != null) {
            String data = getArguments().getString(ARG_DATA);
            int device = getArguments().getInt(ARG_DEVICE);
            // The view may be made again on the same instance; the rows are then built anew.
            resultsList.clear();

            try {
                JSONArray dataArray = new JSONArray(data);

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    // The reading sits as a nested JSON string under "data" and is parsed a second
                    // time.
                    JSONObject dataDataObj = new JSONObject(dataObj.getString("data"));
                    // A record without "date_added" is shown as "Just Now".
                    String dateAdded = "Just Now";
                    String analysis = "";

                    if (dataObj.has("date_added")) {
                        dateAdded = dataObj.getString("date_added");
                    }

                    if (device == 1) {
                        // A blood pressure row shows systolic and diastolic as one text value, for
                        // example "120/80". Analysis is left empty and pulse is passed separately.
                        resultsList.add(new TestResult(this.device[device], dataDataObj.getString("sys") + '/' + dataDataObj.getString("dys"), dateAdded, "", dataDataObj.getString("pulse")));
                    } else {
                        // Analysis is read only for codes other than 1, and it stays an empty
                        // string when the key is absent.
                        if (dataObj.has("analysis")) {
                            analysis = dataObj.getString("analysis");
                        }

                        resultsList.add(new TestResult(this.device[device], dataDataObj.getString("value"), dateAdded, analysis));
                    }
                }
            } catch (Exception e) {
                // A failure stops parsing at that record, and the rows built before it are still
                // shown.
                Log.e(TAG, e.toString());
            }
        }

        getArguments().getInt(ARG_DEVICE);

        mAdapter = new ResultsAdapter(getActivity().getBaseContext(), resultsList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        return rootView;
    }

    public void addNewData(int device, String value, String dateAdded, String analysis, String pulse) {
        TestResult result;

        // Codes 2, 3 and 5 build a row without pulse. Every other code, including 1, passes pulse
        // as well.
        if (device == 3 || device == 2 || device == 5) {
            result = new TestResult(this.device[device], value, dateAdded, analysis);
        } else {
            result = new TestResult(this.device[device], value, dateAdded, analysis, pulse);
        }

        mAdapter.addData(result);
    }
}
