/*
 * Shows SettingsObject entries as rows with a title and an icon, plus a value text on the first
 * two rows only. The position therefore both selects the entry and decides whether its value
 * appears.
 */
package com.tallevio.clouditalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.dataclasses.SettingsObject;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    /**
     * This empty list is replaced by the constructor argument.
     */
    private ArrayList<SettingsObject> settingsList = new ArrayList<>();

    public SettingsAdapter(ArrayList<SettingsObject> settingsList) {
        this.settingsList = settingsList;
    }

    @Override
    public int getCount() {
        return settingsList.size();
    }

    @Override
    public Object getItem(int position) {
        return settingsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {

            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_settings, parent, false);
        }
        // Reordering the list changes which entries show values, since only positions 0 and 1 do.
        SettingsObject settingsObject = settingsList.get(position);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(settingsObject.getSettingsTitle());

        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        // The drawable is set on every bind, so recycled rows show the icon of their new entry.
        ivIcon.setImageDrawable(settingsObject.getSettingsIcon());

        // only the first two entries show a value
        if (position < 2) {
            TextView tvValue = view.findViewById(R.id.tvValue);
            tvValue.setText(settingsObject.getSettingsValue());
        } else {
            // a recycled row may still hold the value of row 0 or 1
            ((TextView) view.findViewById(R.id.tvValue)).setText("");
        }

        return view;
    }
}
