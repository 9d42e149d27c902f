/*
 * Feeds a view pager from a list of order fragments built by the caller. It returns the stored
 * instance for each position and reports zero pages when the list is null.
 */
package com.lornelix.motoapp.adapters;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lornelix.motoapp.activities.PedidoPagerFragment;

import java.util.List;

public class PedidosPagerAdapter extends FragmentStatePagerAdapter {

    private List<PedidoPagerFragment> mFragments = null;

    public PedidosPagerAdapter(FragmentManager fm, List<PedidoPagerFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {

        // Returns the stored fragment rather than creating one, so the list must hold a fragment
        // for every position below getCount.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {

        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Saved state is ignored
    }
}
