package com.tallevio.clouditalia.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tallevio.clouditalia.fragments.TutorialCallType;
import com.tallevio.clouditalia.fragments.TutorialPage;

/**
 * Tutorial for a user coming from the old app: TutorialPage 4 to 6, then the call-type choice on
 * the last page.
 */
public class TutorialOldAdapter extends FragmentStatePagerAdapter {

    private int numPages;

    public TutorialOldAdapter(FragmentManager fm, int numPages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numPages = numPages;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == numPages - 1)
            return new TutorialCallType();
        else
            return TutorialPage.newInstance(position + 4);
    }

    @Override
    public int getCount() {
        return numPages;
    }
}
