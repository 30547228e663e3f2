/*
 * Shows a four-page swipeable tutorial with a row of page dots, using one of two adapters chosen
 * by "tutorial_type". addDots builds one dot per page and needs numPages set first. selectDot
 * highlights the current dot and hides the row on the last page. The pager listener calls
 * selectDot on each page change, and onCreate calls it once with 0 for the first page.
 */
package com.tallevio.clouditalia.activities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.TutorialNewAdapter;
import com.tallevio.clouditalia.adapters.TutorialOldAdapter;
import com.tallevio.clouditalia.commons.Constants;
import com.tallevio.clouditalia.commons.Utils;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Must be set before addDots, which creates this many dots; selectDot indexes dots from 0 to
     * numPages - 1.
     */
    private int numPages = 0;

    private List<ImageView> dots;

    LinearLayout dotsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_tutorial);

        // Initialize UI components
        dotsLayout = findViewById(R.id.llDots);

        // Get tutorial type and choose what to do
        Bundle extras = getIntent().getExtras();
        // With no extras the old-client tutorial is shown; extras without the key give the
        // new-client one.
        int tutorialType = Constants.APP_OLD_CLIENT;
        if(extras != null)
            tutorialType = extras.getInt("tutorial_type", Constants.APP_NEW_CLIENT);

        // Add pager adapter
        ViewPager viewPager = findViewById(R.id.vpTutorial);
        // Both branches use four pages; only the adapter differs.
        if(tutorialType == Constants.APP_OLD_CLIENT){
            numPages = 4;
            viewPager.setAdapter(new TutorialOldAdapter(getSupportFragmentManager(), numPages));
        }else{
            numPages = 4;
            viewPager.setAdapter(new TutorialNewAdapter(getSupportFragmentManager(), numPages));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });

        // Dots must exist before selectDot(0) reads them; the listener fires only on later page
        // changes.
        addDots();
        selectDot(0);
    }

    /**
     * Appends one unselected, wrap-content ImageView per page to dotsLayout and to dots, in page
     * order.
     */
    public void addDots(){

        dots = new ArrayList<>();

        for(int i = 0; i < numPages; i++){

            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_item_unselected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            dotsLayout.addView(dot, params);
            dots.add(dot);
        }
    }
    /**
     * Hides the whole row on the last page: with four pages, index 3 hides it and indices 0 to 2
     * show it.
     */
    public void selectDot(int index){

        // Hide dots if last page
        if(index == (numPages - 1))
            dotsLayout.setVisibility(View.GONE);
        else
            dotsLayout.setVisibility(View.VISIBLE);

        Resources res = getResources();
        // Every dot is reset on each call, so exactly one shows as selected.
        for(int i = 0; i < numPages; i++)
        {
            int drawableId = (i == index)?(R.drawable.tutorial_item_selected):(R.drawable.tutorial_item_unselected);
            Drawable drawable = res.getDrawable(drawableId);
            dots.get(i).setImageDrawable(drawable);
        }
    }
}
