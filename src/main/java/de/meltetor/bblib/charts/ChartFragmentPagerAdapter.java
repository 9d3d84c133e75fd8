/*
 * Holds the tab fragments in a list in the order they were added and serves them to a state-saving
 * pager; count, item and page title are all read from that list by position. The device taken from
 * the activity arguments is exposed through getDevice, which ChartTabSelectionListener uses to
 * build its preference key.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.base.BleDevice;

public abstract class ChartFragmentPagerAdapter extends FragmentStatePagerAdapter {

    protected ArrayList<BaseFragment> fragments;
    protected BleDevice device;

    public ChartFragmentPagerAdapter(FragmentManager fragmentManager, Bundle arguments) {
        super(fragmentManager);
        fragments = new ArrayList<>();
        // The arguments must be non-null; without a device under this key, device stays null.
        device = arguments.getParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE");
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    /**
     * Null is ignored, and anything that is not a BaseFragment throws ClassCastException. Unlike
     * clearFragments, adding does not notify the pager of the change.
     */
    public void addFragment(Fragment fragment) {
        if (fragment != null) {
            fragments.add((BaseFragment) fragment);
        }
    }

    public void clearFragments() {
        fragments.clear();
        notifyDataSetChanged();
    }

    public BleDevice getDevice() {
        return device;
    }

    @Override
    public BaseFragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Instantiate a fragment by its class name and set its arguments
     *
     * @param fm        fragment manager
     * @param ctx       context
     * @param className fragment class name
     * @param arguments arguments
     * @return instantiated fragment tab entry
     */
    public BaseFragment instantiateFragment(FragmentManager fm, Context ctx, String className, Bundle arguments) {

        // The class name must name a BaseFragment subclass the factory can create, otherwise the
        // cast fails.
        BaseFragment fragment =
                (BaseFragment) fm.getFragmentFactory().instantiate(
                        ctx.getClassLoader(), className);
        fragment.setArguments(arguments);
        return fragment;
    }

}
