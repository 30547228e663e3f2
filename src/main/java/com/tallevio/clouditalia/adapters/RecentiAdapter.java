/*
 * Shows RecentiObject entries as rows with name, number and date. It swaps the two placeholder
 * names "Sconosciuto" and "Unknown" so that the one shown matches the lang passed in.
 */
package com.tallevio.clouditalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.dataclasses.RecentiObject;

import java.util.ArrayList;

public class RecentiAdapter extends BaseAdapter {

    /**
     * This empty list is replaced by the constructor argument, and the caller's list is read
     * directly from then on.
     */
    private ArrayList<RecentiObject> recentiList = new ArrayList<>();
    private String lang;

    public RecentiAdapter(ArrayList<RecentiObject> recentiList, String lang) {
        this.recentiList = recentiList;
        this.lang = lang;
    }

    @Override
    public int getCount() {
        return recentiList.size();
    }

    @Override
    public Object getItem(int position) {
        return recentiList.get(position);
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
                    .inflate(R.layout.list_item_recenti, parent, false);
        }
        RecentiObject recentiObject = recentiList.get(position);

        TextView tvContactName = view.findViewById(R.id.tvContactName);
        // lang must not be null, because equals is called on it. For example, lang "en" with a
        // stored "Sconosciuto" shows "Unknown", and "it" with "Unknown" shows "Sconosciuto". Any
        // other name, or any other lang value, is shown as stored.
        if (lang.equals("en") && recentiObject.getFullName().equals("Sconosciuto"))
            tvContactName.setText("Unknown");
        else if (lang.equals("it") && recentiObject.getFullName().equals("Unknown"))
            tvContactName.setText("Sconosciuto");
        else
            tvContactName.setText(recentiObject.getFullName());

        TextView tvContactNumber = view.findViewById(R.id.tvContactNumber);
        tvContactNumber.setText(recentiObject.getPhoneNumber());

        TextView tvDate = view.findViewById(R.id.tvDate);
        // The date is shown exactly as getDate returns it, with no formatting here.
        tvDate.setText(recentiObject.getDate());

        return view;
    }
}
