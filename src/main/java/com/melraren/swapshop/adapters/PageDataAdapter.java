/*
 * Feeds a pager five tutorial pages, creating each TutorialFragment from its position, 0 to 4.
 */
package com.melraren.swapshop.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melraren.swapshop.fragments.TutorialFragment;

public class PageDataAdapter extends FragmentStatePagerAdapter {

    private static final int COUNT = 5;

    public PageDataAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built per call, since the state pager may destroy pages and ask for
        // them again.
        return TutorialFragment.instance(position);
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
