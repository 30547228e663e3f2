/*
 * Supplies numPages tutorial pages to a pager, and each page is a fresh TutorialPage.newInstance
 * built with its own position as the index.
 */
package com.tallevio.clouditalia.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tallevio.clouditalia.fragments.TutorialPage;

/**
 * Tutorial for a new user: TutorialPage 0 to 3.
 */
public class TutorialNewAdapter extends FragmentStatePagerAdapter {

    private int numPages;

    public TutorialNewAdapter(FragmentManager fm, int numPages) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
        // state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numPages = numPages;
    }

    @Override
    public Fragment getItem(int position) {
        return TutorialPage.newInstance(position);
    }

    @Override
    public int getCount() {
        return numPages;
    }
}
