/*
 * One page of the tutorial, built for a page index passed through newInstance and kept in the
 * arguments Bundle. onCreateView fills a shared layout with the title, image and HTML-formatted
 * message for that index. On page 6 it also shows a second image. Every page carries a skip link
 * that opens MainActivity and closes the hosting activity.
 */
package com.tallevio.clouditalia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.activities.MainActivity;
import com.tallevio.clouditalia.commons.Utils;

public class TutorialPage extends Fragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate. The switch in onCreateView handles 0 to 6.
     */
    int page;

    /**
     * The index goes in a Bundle so the same page is rebuilt if the framework recreates the
     * fragment.
     */
    public static TutorialPage newInstance(int page) {

        TutorialPage fragment = new TutorialPage();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when absent, which matches no case below, so the layout is shown with its
        // default contents.
        page = getArguments().getInt("page", -1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Utils.updateLocaleResources(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        TextView tvSkip = rootView.findViewById(R.id.tvSkip);
        tvSkip.setOnClickListener(this);

        TextView tvTutorialTitle = rootView.findViewById(R.id.tvTutorialTitle);
        ImageView ivTutorial1 = rootView.findViewById(R.id.ivTutorial1);
        TextView tvTutorialMessage = rootView.findViewById(R.id.tvTutorialMessage);
        ImageView ivTutorial2 = rootView.findViewById(R.id.ivTutorial2);

        // Each case sets the same three views. ivTutorial2 is left as the layout defines it except
        // on page 6.
        switch (page) {

            case 0:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_chiama));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_1);
                // Every message goes through Html.fromHtml, so these string resources may contain
                // markup such as bold tags.
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_ti_regala)));

                break;

            case 1:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_facile));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_2);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_ricarica_online)));

                break;

            case 2:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_contatto));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_3);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_invia_sms)));

                break;

            case 3:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_simfonia));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_4);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_usa_simfonia)));

                break;

            case 4:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_piu_facile));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_5);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_abbiamo_semplificato)));

                break;

            case 5:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_completo));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_6);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_abbiamo_introdotto)));

                break;

            case 6:

                tvTutorialTitle.setText(getResources().getString(R.string.tutorial_semplice));
                ivTutorial1.setImageResource(R.drawable.img_tutorial_7);
                tvTutorialMessage.setText(Html.fromHtml(getResources().getString(R.string.tutorial_puoi_usare)));
                // Shown only here, and since each instance inflates its own layout, no other page
                // inherits this visibility.
                ivTutorial2.setVisibility(View.VISIBLE);
                ivTutorial2.setImageResource(R.drawable.img_tutorial_7_loghi);

                break;
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvSkip:

                // Skip works from any page. Unlike TutorialCallType's buttons, it writes nothing
                // to preferences.
                startHome();
                break;
        }
    }

    public void startHome() {

        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        // Finishing the host closes the whole tutorial, not just this page, so pressing back in
        // MainActivity does not reopen it.
        getActivity().finish();

    }
}
