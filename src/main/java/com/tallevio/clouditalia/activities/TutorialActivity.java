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

    private int NUM_PAGES = 0;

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
        int tutorialType = Constants.APP_OLD_CLIENT;
        if(extras != null)
            tutorialType = extras.getInt("tutorial_type", Constants.APP_NEW_CLIENT);

        // Add pager adapter
        ViewPager viewPager = findViewById(R.id.vpTutorial);
        if(tutorialType == Constants.APP_OLD_CLIENT){
            NUM_PAGES = 4;
            viewPager.setAdapter(new TutorialOldAdapter(getSupportFragmentManager(), NUM_PAGES));
        }else{
            NUM_PAGES = 4;
            viewPager.setAdapter(new TutorialNewAdapter(getSupportFragmentManager(), NUM_PAGES));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });

        addDots();
        selectDot(0);
    }

    public void addDots(){

        dots = new ArrayList<>();

        for(int i = 0; i < NUM_PAGES; i++){

            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_item_unselected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            dotsLayout.addView(dot, params);
            dots.add(dot);
        }
    }
    public void selectDot(int index){

        // Hide dots if last page
        if(index == (NUM_PAGES - 1))
            dotsLayout.setVisibility(View.GONE);
        else
            dotsLayout.setVisibility(View.VISIBLE);

        Resources res = getResources();
        for(int i = 0; i < NUM_PAGES; i++)
        {
            int drawableId = (i == index)?(R.drawable.tutorial_item_selected):(R.drawable.tutorial_item_unselected);
            Drawable drawable = res.getDrawable(drawableId);
            dots.get(i).setImageDrawable(drawable);
        }
    }
}
