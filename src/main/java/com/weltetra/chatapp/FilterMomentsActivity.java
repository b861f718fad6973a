/*
 * Lets the user pick moment filter settings (search type, sort order, maximum distance and gender)
 * and saves them as app preferences when Apply is pressed. onCreate loads the saved values and
 * converts the stored distance between mile and kilometre values to match
 * preference_distance_miles. It then shows the values on four KeyValueButtons. Each button opens a
 * single-choice dialog that updates both its label and the matching selected field. No preference
 * is written until apply stores all four fields and finishes with RESULT_OK.
 */
package com.weltetra.chatapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.weltetra.chatapp.customviews.KeyValueButton;
import com.weltetra.chatapp.uk.R;

public class FilterMomentsActivity extends BaseActivity {
    private KeyValueButton kvbtnSearchType;
    private KeyValueButton kvbtnMaxDistance;
    private KeyValueButton kvbtnSortBy;
    private KeyValueButton kvbtnSearchFor;
    private Button btnApply;
    /**
     * Points to either the mile or the kilometre array. Entries at the same index are paired, so
     * "10 miles" pairs with "16 kilometers".
     */
    private String[] itemsMaxDistance;
    /**
     * Index 0 is stored as the full label; the other entries are stored as their first word only.
     */
    private String[] itemsGender = new String[] {"Male & Female", "Male only", "Female only"};
    private String[] itemsSearchType = new String[] { "All", "Friends" };
    private String[] itemsSortBy = new String[] { "Most Recent", "Nearest" };
    private String[] itemsMaxDistanceMi = new String[] { "10 miles", "100 miles", "1,000 miles", "2,500 miles", "All" };
    private String[] itemsMaxDistanceKm = new String[] { "16 kilometers", "160 kilometers", "1,600 kilometers", "4,020 kilometers", "All" };

    private String selectedSearchType;
    private String selectedSortBy;
    private String selectedGender;
    /**
     * Distance as a whole number in the unit currently shown, or 10000 when "All" is chosen.
     */
    private int selectedMaxDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_filter);
        getActionBar().setCustomView(R.layout.actionbar_top_filter_moments);
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        ChatApp app = ChatApp.getApp();
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // value selects kilometres.
        itemsMaxDistance = (Boolean.parseBoolean(app.getPreference("preference_distance_miles").toString()) ? itemsMaxDistanceMi : itemsMaxDistanceKm);
        selectedSearchType = app.getPreference("preference_moments_filter_search_type").toString();
        selectedSortBy = app.getPreference("preference_moments_sort_by").toString();
        selectedGender = app.getPreference("preference_moments_filter_gender").toString();
        // Integer.parseInt throws NumberFormatException if the stored distance is not a plain
        // integer.
        selectedMaxDistance = Integer.parseInt(app.getPreference("preference_moments_max_distance").toString());

        kvbtnSearchType = (KeyValueButton) findViewById(R.id.kvbtn_search_type);
        kvbtnMaxDistance = (KeyValueButton) findViewById(R.id.kvbtn_max_distance);
        kvbtnSortBy = (KeyValueButton) findViewById(R.id.kvbtn_sort_by);
        kvbtnSearchFor = (KeyValueButton) findViewById(R.id.kvbtn_search_for);
        btnApply = (Button) findViewById(R.id.btn_apply);

        if (!Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_distance_miles").toString())) {
            //Km
            switch (selectedMaxDistance) {
                case 10:
                    selectedMaxDistance = 16;
                    break;
                case 100:
                    selectedMaxDistance = 160;
                    break;
                case 1000:
                    selectedMaxDistance = 1600;
                    break;
                case 2500:
                    selectedMaxDistance = 4020;
                    break;
            }
            kvbtnMaxDistance.setValueText(selectedMaxDistance + " km");
        } else {
            //Miles
            switch (selectedMaxDistance) {
                case 16:
                    selectedMaxDistance = 10;
                    break;
                case 160:
                    selectedMaxDistance = 100;
                    break;
                case 1600:
                    selectedMaxDistance = 1000;
                    break;
                case 4020:
                    selectedMaxDistance = 2500;
                    break;
            }
            kvbtnMaxDistance.setValueText(selectedMaxDistance + " miles");
        }
        kvbtnSortBy.setValueText(selectedSortBy);
        // A stored "Male" is shown as "Male only". " only" is left off only when the saved
        // preference equals "Male & Female", which rebuilds the labels that the gender dialog
        // trims.
        kvbtnSearchFor.setValueText(selectedGender + (app.getPreference("preference_moments_filter_gender").equals("Male & Female") ? "" : " only"));
        kvbtnSearchType.setValueText(selectedSearchType);

        kvbtnSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FilterMomentsActivity.this)
                        .setTitle("Select search type:")
                        .setSingleChoiceItems(itemsSearchType, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kvbtnSearchType.setValueText(itemsSearchType[which]);
                                selectedSearchType = itemsSearchType[which];
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        kvbtnSortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FilterMomentsActivity.this)
                        .setTitle("Select sort order:")
                        .setSingleChoiceItems(itemsSortBy, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kvbtnSortBy.setValueText(itemsSortBy[which]);
                                selectedSortBy = itemsSortBy[which];
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        kvbtnMaxDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FilterMomentsActivity.this)
                        .setTitle("Select max distance:")
                        .setSingleChoiceItems(itemsMaxDistance, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                kvbtnMaxDistance.setValueText(itemsMaxDistance[which]);
                                // Commas are stripped and the first word is parsed. For example,
                                // "1,000 miles" becomes "1000 miles", which gives 1000; "All" is
                                // mapped to 10000 instead.
                                selectedMaxDistance = itemsMaxDistance[which].equals("All") ? 10000 : Integer.parseInt(itemsMaxDistance[which].replace(",", "").split(" ")[0]);
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        kvbtnSearchFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FilterMomentsActivity.this)
                        .setTitle("Search for gender:")
                        .setSingleChoiceItems(itemsGender, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 keeps its full label, while the others keep only their
                                // first word. For example, "Female only" is stored as "Female",
                                // the form that onCreate extends with " only" when the screen
                                // opens again.
                                if (which == 0) {
                                    kvbtnSearchFor.setValueText(itemsGender[which]);
                                    selectedGender = itemsGender[which];
                                } else {
                                    String gender = itemsGender[which].split(" ")[0];
                                    kvbtnSearchFor.setValueText(itemsGender[which]);
                                    selectedGender = gender;
                                }
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    /**
     * Writes the four selected values, including any not changed in this visit, then returns
     * RESULT_OK to the caller.
     */
    private void apply() {
        ChatApp app = ChatApp.getApp();
        app.setPreference("preference_moments_filter_search_type", selectedSearchType);
        app.setPreference("preference_moments_filter_gender", selectedGender);
        app.setPreference("preference_moments_sort_by", selectedSortBy);
        // The distance is saved in the unit shown at the time. Picking "1,600 kilometers" stores
        // 1600, so if the unit setting later becomes miles, onCreate shows it as 1000.
        app.setPreference("preference_moments_max_distance", selectedMaxDistance);

        setResult(RESULT_OK);
        finish(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
