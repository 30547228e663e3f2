/*
 * Shows the stored recent-call entries in a list. They are loaded once from RecentiDataSource when
 * the view is created and held in recentiList, which backs the adapter. A tap reads the name and
 * number off the tapped row and hands them to the host activity through RecentiCallback. A long
 * press opens a DeleteFragment for that position, with this fragment as its target. A positive
 * answer deletes the entry from the data source and, only if that reports a change, from the list
 * as well, so the list and storage stay in step.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.RecentiAdapter;
import com.tallevio.clouditalia.commons.Utils;
import com.tallevio.clouditalia.dataclasses.RecentiObject;
import com.tallevio.clouditalia.db.RecentiDataSource;

import java.util.ArrayList;

public class Recenti extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeleteFragment.DeleteDialogListener {

    /**
     * The same object the adapter was given, so removing from it and notifying the adapter updates
     * the screen.
     */
    ArrayList<RecentiObject> recentiList;
    RecentiAdapter adapter;
    RecentiDataSource dataSource;

    private RecentiCallback recentiCallback;

    public interface RecentiCallback {
        void returnHomeRecenti(String number, String name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            recentiCallback = (RecentiCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RecentiCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_recenti, container, false);

        ListView lvRecenti = rootView.findViewById(R.id.lvRecenti);

        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String language = sp.getString("language", "it");

        // The source is opened only around each query or delete and closed right after, so it is
        // not left open between user actions.
        dataSource = new RecentiDataSource(getActivity());
        dataSource.open();
        recentiList = dataSource.getAllRecents();
        dataSource.close();

        adapter = new RecentiAdapter(recentiList, language);

        lvRecenti.setAdapter(adapter);
        lvRecenti.setOnItemClickListener(this);
        lvRecenti.setOnItemLongClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Values come from the row's text views rather than from recentiList, so what is returned
        // is exactly what the row displays.
        TextView tvContactName = view.findViewById(R.id.tvContactName);
        TextView tvContactNumber = view.findViewById(R.id.tvContactNumber);

        String name = tvContactName.getText().toString();
        String number = tvContactNumber.getText().toString();

        // The placeholder label shown for an unknown contact is turned back into an empty name
        // before it reaches the host.
        if (name.equals(getResources().getString(R.string.home_unknow))) {
            name = "";
        }

        Log.i("SimApp", name + " " + number);

        recentiCallback.returnHomeRecenti(number, name);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Log.i("SimApp", "long click " + position);
        if (getFragmentManager() != null) {

            DeleteFragment fragment = DeleteFragment.newInstance(position);
            // Targeting this fragment lets the dialog reach it, and this fragment implements
            // DeleteDialogListener.
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), null);
        }

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onDialogPositiveClick(int position) {

        dataSource.open();
        // A return of 0 is treated as nothing deleted, and the list is then left unchanged.
        if (dataSource.deleteRecent(recentiList.get(position)) != 0) {

            recentiList.remove(position);
            adapter.notifyDataSetChanged();
        }
        dataSource.close();
    }

    /**
     * Cancelling needs no action because nothing has been changed yet.
     */
    @Override
    public void onDialogNegativeClick() {

    }
}
