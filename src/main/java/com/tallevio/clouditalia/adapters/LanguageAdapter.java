/*
 * Shows each string of an array as a single-text row, in array order, with the position as the id.
 */
package com.tallevio.clouditalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallevio.clouditalia.R;

public class LanguageAdapter extends BaseAdapter {

    private String listElements [];

    public LanguageAdapter(String[] listElements) {
        // The array is kept by reference and must not be null, since getCount reads its length.
        this.listElements = listElements;
    }

    @Override
    public int getCount() {
        return listElements.length;
    }

    @Override
    public Object getItem(int position) {
        return listElements[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int positionElement, View view, ViewGroup parent) {

        if (view == null) {

            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.list_item_only_tv, parent, false);
        }

        // The text is rewritten on every bind, so recycled rows show the text for their new
        // position.
        TextView tvValue = view.findViewById(R.id.tvListItem);
        tvValue.setText(listElements[positionElement]);

        return view;
    }

}
