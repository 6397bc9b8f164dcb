/*
 * Shows the disclaimer and, when okay is tapped, opens Start and finishes itself. If no "language"
 * preference has been saved yet, it first shows a language dialog that cannot be cancelled. The
 * chosen value is stored and the activity is recreated, so SallyActivity.onCreate applies the new
 * locale.
 */
package com.dravotro.android.sallyrpm.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;

public class Disclaimer extends SallyActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        findViewById(R.id.okay).setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), Start.class));
            finish();
        });

        TextView welcome_text = findViewById(R.id.welcome_tests);
        // The disclaimer string resource is parsed as HTML, so its markup renders as formatted
        // text.
        welcome_text.setText(Html.fromHtml(getString(R.string.disclaimer)));

        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty default is used here, unlike the "default" fallback in SallyActivity, so the
        // dialog appears only until a value has been saved.
        String locale = sharedPref.getString("language",  "");
        if (locale.isEmpty()) {

            // A one-element array lets the lambda write the selection; position 0 starts checked.
            final int[] checkedItem = {0};
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(R.drawable.sally_still);
            alert.setTitle("Choose language");
            alert.setCancelable(false);

            String[] items_display = getResources().getStringArray(R.array.language_entries);
            // Labels and stored values are parallel arrays: position i in language_entries shows
            // the value at position i in language_values.
            final String[] items = getResources().getStringArray(R.array.language_values);

            alert.setSingleChoiceItems(items_display, checkedItem[0], null);
            // now this is the important part: define the correct button listener
            alert.setPositiveButton(R.string.txt_continue, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                // setSingleChoiceItems has no click listener, so the checked position is read from
                // the dialog's list here. Position 0 is preselected, so a choice exists even if
                // the user taps nothing.
                int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                checkedItem[0] = selectedPosition;

                String actual_item = items[checkedItem[0]];
                sharedPref.edit().putString("language",  actual_item).apply();
                recreate();

            });

            AlertDialog ad = alert.create();
            ad.show();
        }
    }
}
