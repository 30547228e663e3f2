/*
 * Tutorial step where the user picks the call mode. Each button saves its mode under the call_type
 * key in shared preferences and then replaces the tutorial with MainActivity.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;

public class TutorialCallType extends Fragment implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_tutorial_call_type, container, false);

        Button bCallBack = rootView.findViewById(R.id.bCallBack);
        Button bChiamataLocale = rootView.findViewById(R.id.bChiamataLocale);

        bCallBack.setOnClickListener(this);
        bChiamataLocale.setOnClickListener(this);

        sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // One editor is created along with the view and reused by both buttons.
        editor = sharedPreferences.edit();

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bCallBack:

                editor.putInt("call_type", Constants.CALL_TYPE_CALLBACK);
                // commit writes synchronously, so the choice is stored before MainActivity starts
                // and can read it.
                editor.commit();
                startHome();

                break;

            case R.id.bChiamataLocale:

                editor.putInt("call_type", Constants.CALL_TYPE_LOCAL);
                editor.commit();
                startHome();

                break;
        }
    }

    public void startHome() {

        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        // Finishing removes the hosting activity from the back stack, so pressing back on the main
        // screen does not return here.
        getActivity().finish();

    }
}
