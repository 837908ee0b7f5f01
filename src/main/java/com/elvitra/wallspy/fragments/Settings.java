/*
 * Edits the display preferences in the "GridSize" file through radio groups and check boxes.
 * onCreateView first sets every control from the stored values and only then attaches listeners.
 * Each listener writes its key with a synchronous commit, then starts BaseActivity again and
 * finishes the current activity. One editor, created per view, is shared by all listeners.
 */
package com.elvitra.wallspy.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvitra.wallspy.R;
import com.elvitra.wallspy.activities.BaseActivity;

/**
 * Settings stored in the "GridSize" preferences: Theme, ColorNavigationBar, column, FamilyFilter
 * and HighRes. The other screens read them only when built, so every change restarts BaseActivity.
 */
public class Settings extends Fragment {
    /**
     * Created in onCreateView and used by every listener; each commit flushes whatever it holds.
     */
    private SharedPreferences.Editor editor;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GridSize", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        RadioGroup themeGroup = (RadioGroup) view.findViewById(R.id.themeGroup);
        RadioGroup columnGroup = (RadioGroup) view.findViewById(R.id.columnGroup);
        CheckBox colorNavigationBar = (CheckBox) view.findViewById(R.id.colorNavigationBar);
        CheckBox familyFilter = (CheckBox) view.findViewById(R.id.familyFilter);
        CheckBox highRes = (CheckBox) view.findViewById(R.id.highRes);

        // The stored values are shown before any listener is attached, so nothing is written here.
        checkButtonWithText(themeGroup, sharedPreferences.getString("Theme", "Default"));
        // The column count is stored as an int but matched as text, so a stored 3 checks the
        // button labelled "3"; if no label matches, the group stays unchecked.
        checkButtonWithText(columnGroup, String.valueOf(sharedPreferences.getInt("column", 3)));
        colorNavigationBar.setChecked(sharedPreferences.getBoolean("ColorNavigationBar", false));
        // Defaults to true here while CategoryFragment defaults to false, so an unset filter shows
        // as checked here but is read as off there.
        familyFilter.setChecked(sharedPreferences.getBoolean("FamilyFilter", true));
        highRes.setChecked(sharedPreferences.getBoolean("HighRes", false));

        // Each radio button's text is the stored value: a theme name or a column count.
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the group is cleared, which gives a null button; the null
                // and isChecked tests ignore that case.
                RadioButton button = (RadioButton) group.findViewById(checkedId);
                if (button != null && button.isChecked()) {
                    editor.putString("Theme", button.getText().toString());
                    editor.commit();
                    restart();
                }
            }
        });
        columnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = (RadioButton) group.findViewById(checkedId);
                if (button != null && button.isChecked()) {
                    // parseInt throws on a label that is not a plain number, so every button in
                    // columnGroup must carry a digit label.
                    editor.putInt("column", Integer.parseInt(button.getText().toString()));
                    editor.commit();
                    restart();
                }
            }
        });
        // The check boxes share one listener class that takes the key; the radio groups need their
        // own listeners because they store a string and an int.
        colorNavigationBar.setOnCheckedChangeListener(new BooleanSetting("ColorNavigationBar"));
        familyFilter.setOnCheckedChangeListener(new BooleanSetting("FamilyFilter"));
        highRes.setOnCheckedChangeListener(new BooleanSetting("HighRes"));
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static void checkButtonWithText(RadioGroup group, String text) {
        // Checks every child whose text matches; in a RadioGroup, checking one button unchecks the
        // previous one, so the last match wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(text)) {
                ((RadioButton) child).setChecked(true);
            }
        }
    }

    private void restart() {
        // Starts a fresh BaseActivity and finishes the host so every screen rereads the
        // preferences; getActivity must be non-null, so this works only while attached.
        startActivity(new Intent(getActivity(), BaseActivity.class));
        getActivity().finish();
    }

    /**
     * Stores a check box's state under its key, then restarts.
     */
    private class BooleanSetting implements CompoundButton.OnCheckedChangeListener {
        private final String key;

        BooleanSetting(String key) {
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Fires on every toggle, including toggling back, so each change restarts the activity
            // even if the value returns to its stored state.
            editor.putBoolean(key, isChecked);
            editor.commit();
            restart();
        }
    }
}
