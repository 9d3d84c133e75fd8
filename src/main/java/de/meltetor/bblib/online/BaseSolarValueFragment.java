/*
 * Shows solar charger values on the pages of a ViewPager2 and colors four status views from a
 * charger status code. onStart looks up the views in the activity layout before the base onStart
 * redraws cached data. A subclass then calls setupPager with its page count, and the pager posts a
 * jump to the page last saved for this device before calling onPagerReady. After that,
 * setPagerTabValue and setPagerTabText write text into the page fragments. The selected page is
 * saved per device address in shared preferences, and two click listeners show toasts built from
 * the last notifyData.
 */
package de.meltetor.bblib.online;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.ColorResIds;
import app.base.ResDimenIds;
import app.base.StringRes;
import app.base.ViewIds;

import app.lorretec.online.DataFragment;

import app.logging.FileLogger;

import app.solar.SolarChargerStatus;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import androidx.core.content.res.ResourcesCompat;

/**
 * Base fragment for solar values.
 * The value and unit texts of the ViewPager pages are set from this class on the page fragments.
 * This fragment needs an android layout with a ViewPager2 and four status views for the
 * solar charger status. See findViews() for details.
 */
public abstract class BaseSolarValueFragment extends BaseOnlineFragment {

    protected View solarView;

    protected ViewPager2 valuePager;

    /**
     * Null until setupPager runs, and setPagerTabText does nothing while it is null.
     */
    private SolarPagerAdapter pagerAdapter;

    private View batteryStatusView;

    private View loadStatusView;

    private View chargeStatusView;

    /**
     * Besides showing the status, a non-null value marks that findViews has already run.
     */
    private View solarStatusView;

    // color resource id for status views that are not active
    private int inactiveColor;

    // resolved color value used for the frame of the status views
    private int activeColor;

    /**
     * Runs on the UI thread from the Runnable posted in setupPager, after the pager has moved to
     * the saved page, so the page fragments can be filled from here.
     */
    protected abstract void onPagerReady();


    /**
     * Looks views up in the activity, not in this fragment's own view, so the activity content
     * must already be set.
     */
    protected void findViews() {

        FileLogger.debugFormat("BaseSolarValueFragment|" + getLogTag(), "findViews() - ");

        // Returns early only after a lookup that found solarStatusView; if that lookup gave null,
        // the next call tries all views again.
        if (solarStatusView != null) {
            return;
        }

        // Kept as a resource id because applyStatusColor takes a color resource for the fill,
        // while the stroke needs the resolved color int below.
        inactiveColor = ColorResIds.inactive;

        activeColor = ResourcesCompat.getColor(getActivity().getResources(), ColorResIds.active, null);

        solarView = getActivity().findViewById(ViewIds.solarView);
        valuePager = getActivity().findViewById(ViewIds.valuePager);
        batteryStatusView = getActivity().findViewById(ViewIds.batteryStatus);
        loadStatusView = getActivity().findViewById(ViewIds.loadStatus);
        chargeStatusView = getActivity().findViewById(ViewIds.chargeStatus);
        solarStatusView = getActivity().findViewById(ViewIds.solarStatus);

        FileLogger.debugFormat("BaseSolarValueFragment|" + getLogTag(),
                String.format("findViews() - ValuePager=%s", valuePager));

    }


    @Override
    public void onStart() {
        FileLogger.debugFormat("BaseSolarValueFragment|" + getLogTag(),
                "onStart() - ");
        // The views must be looked up before super.onStart(), because that call may redraw cached data
        // through updateView.
        findViews();
        if (!viewsPresent) {
            FileLogger.debugFormat("BaseSolarValueFragment|" + getLogTag(),
                    "onStart() - views not present");
        }
        super.onStart();
    }


    /**
     * Needs valuePager from findViews, plus device and preferences from the base onCreate;
     * otherwise the calls below throw NullPointerException.
     */
    protected void setupPager(int inpNumValuesPages) {

        pagerAdapter = new SolarPagerAdapter(this, inpNumValuesPages);

        valuePager.setAdapter(pagerAdapter);
        // A high limit keeps offscreen pages alive, so setPagerTabText can find and update page
        // fragments that are not visible.
        valuePager.setOffscreenPageLimit(999);

        // A device seen for the first time starts on page 0; ViewPager2 clamps a saved position
        // beyond the last page to the last page.
        final int savedPosition = preferences.getInt("SWITCH_VALUE_" + device.getAddress(), 0);

        FileLogger.debugFormat(getLogTag(), String.format("onStart() - position from preferences=%d", savedPosition));

        // Posting delays the jump and onPagerReady until the messages already queued have run,
        // which avoids setting the page during the current setup.
        valuePager.post(new Runnable() {
            @Override
            public void run() {
                valuePager.setCurrentItem(savedPosition, false);
                onPagerReady();
            }
        });

        // Every selection, including the restored one, writes the position again; apply() saves
        // asynchronously.
        valuePager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        FileLogger.debugFormat(getLogTag(),
                                String.format("onPageSelected() - selected tab position=%d", position));
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("SWITCH_VALUE_" + device.getAddress(), position);
                        editor.apply();
                        super.onPageSelected(position);
                    }
                }
        );
    }


    /**
     * Builds a new drawable each call: all corners rounded with the dimension radius, filled from
     * the color resource, and framed by a 1-pixel stroke in activeColor.
     */
    private void applyStatusColor(View inpParentView, int inpColorResId) {

        MaterialShapeDrawable myBackground =
                new MaterialShapeDrawable(new ShapeAppearanceModel().toBuilder().setAllCorners(0, getActivity().getResources().getDimension(ResDimenIds.solarStatusCornerRadius)).build());
        myBackground.setFillColor(ContextCompat.getColorStateList(getActivity(), inpColorResId));
        myBackground.setStroke(1f, activeColor);
        ViewCompat.setBackground(inpParentView, myBackground);
    }



    /**
     * Each flag picks its own color or the inactive one, e.g. isTracking() true fills
     * loadStatusView with the load color, false with the inactive color.
     */
    protected void updateSolarStatus(Integer inpStatus) {

        SolarChargerStatus mySolarChargerStatus = new SolarChargerStatus(inpStatus);
        FileLogger.verbose(getLogTag(), String.format("setSolarStatus() - status=%s", inpStatus));

        applyStatusColor(batteryStatusView, (mySolarChargerStatus.isActive() ? ColorResIds.battery : inactiveColor));
        applyStatusColor(loadStatusView, (mySolarChargerStatus.isTracking() ? ColorResIds.load : inactiveColor));
        applyStatusColor(chargeStatusView, (mySolarChargerStatus.isLimiting() ? ColorResIds.charge : inactiveColor));
        applyStatusColor(solarStatusView, (mySolarChargerStatus.isAes() ? ColorResIds.solar : inactiveColor));
    }


    /**
     * FragmentStateAdapter tags page fragments as "f" plus the item id, and the default item id is
     * the position, so page 2 has the tag "f2"; a page not yet created is skipped.
     */
    protected void setPagerTabText(int inpPosition, String inpText, int inpUnitStringId) {

        if (valuePager == null) {
            return;
        }

        if (pagerAdapter == null) {
            return;
        }

        long itemId = pagerAdapter.getItemId(inpPosition);

        // getChildFragmentManager throws IllegalStateException when this fragment is not attached;
        // that case is only logged.
        try {
            DataFragment myDataFragment = (DataFragment) getChildFragmentManager().findFragmentByTag("f" + itemId);
            if (myDataFragment != null) {
                myDataFragment.getValueText().setText(inpText);
                TextView unitText = myDataFragment.getUnitText();
                String myUnit = getActivity().getText(inpUnitStringId).toString();
                // The arrows point to neighbor pages: with 3 pages and unit V, page 0 shows "V >",
                // page 2 "< V", page 1 "< V >"; a single page takes the first branch.
                if (inpPosition == 0) {
                    unitText.setText(myUnit + " >");
                } else if (inpPosition == pagerAdapter.getItemCount() - 1) {
                    unitText.setText("< " + myUnit);
                } else {
                    unitText.setText("< " + myUnit + " >");
                }
            }
        } catch (IllegalStateException e) {
            FileLogger.error("BaseSolarValueFragment|", "setValuePager() - ", e);
        }
    }


    /**
     * A null value shows "-" while the unit text is still set; String.format uses the default
     * locale, so "%.1f" with 12.34 gives "12.3" or "12,3".
     */
    protected void setPagerTabValue(int inpPosition, String inpFormat, Object inpValue, int inpUnitStringId) {
        if (inpValue == null) {
            setPagerTabText(inpPosition, "-", inpUnitStringId);
        } else {
            setPagerTabText(inpPosition, String.format(inpFormat, inpValue), inpUnitStringId);
        }
    }



    /**
     * Class to handle OnClickListener events on the value TextView of the ViewPager page for
     * the solar total energy.
     * This shows a toast with the solar total energy in Wh.
     */
    protected class SolarTotChargeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // A tap before the first data arrives only logs and returns.
            if (notifyData == null) {
                FileLogger.debugFormat(getLogTag(), "OnSolarTotChargeClickListener.onClick() - aNotifyBB is null");
                return;
            }

            if (notifyData.getSolarTotEnergy() == null) {
                FileLogger.debugFormat(getLogTag(), "OnSolarTotChargeClickListener.onClick() - aNotifyBB.getSolarTotEnergyWh() is null");
                return;
            }

            // %5d pads to five characters, so 1234 gives " 1234 Wh".
            String strSolarTotChargeClickToast =
                    String.format("%s %5d Wh", getString(StringRes.solarTotChargeLabel), notifyData.getSolarTotEnergy());

            FileLogger.verbose(getLogTag(),
                    String.format("OnSolarTotChargeClickListener.onClick() - showing toast: %s", strSolarTotChargeClickToast));
            Toast.makeText(getContext(), strSolarTotChargeClickToast, Toast.LENGTH_LONG).show();

        } // end onClick()

    } // end SolarTotChargeClickListener()



    protected class SolarActCurrentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (notifyData == null) {
                FileLogger.debugFormat(getLogTag(), "OnSolarActCurrentClickListener.onClick() - aNotifyBB is null");
                return;
            }

            if (notifyData.getSolarMaxCurrent() == null) {
                FileLogger.debugFormat(getLogTag(), "OnSolarActCurrentClickListener.onClick() - aNotifyBB.getSolarMaxCurrentA() is null");
                return;
            }

            // %3.2f always shows two decimals, so 5.5 gives "5.50".
            String strSolarCurrentClickToast =
                    String.format("%s %3.2f %s", getString(StringRes.solarActCurrentLabel),
                            notifyData.getSolarMaxCurrent(),
                            getString(StringRes.unitAmpere));

            FileLogger.verbose(getLogTag(),
                    String.format("OnSolarActCurrentClickListener.onClick() - showing toast: %s", strSolarCurrentClickToast));
            Toast.makeText(getContext(), strSolarCurrentClickToast, Toast.LENGTH_LONG).show();
        } // end onClick()

    } // end SolarActCurrentClickListener()




//****************************************************************************************************************

    private class SolarPagerAdapter extends FragmentStateAdapter {

        /**
         * Fixed at construction; nothing here changes it later.
         */
        private int pageCount;

        /**
         * With this constructor alone, pageCount stays 0 and getItemCount() reports no pages.
         */
        public SolarPagerAdapter(Fragment inpFragment) {
            super(inpFragment);
        }

        public SolarPagerAdapter(Fragment inpFragment, int inpPageCount) {
            this(inpFragment);
            pageCount = inpPageCount;
        }

        @Override
        public Fragment createFragment(int inpPosition) {
            // Each page gets its position, the same number used in the "f" tag that
            // setPagerTabText looks up.
            return new DataFragment(inpPosition);
        }

        @Override
        public int getItemCount() {
            return pageCount;
        }

    } // end class SolarPagerAdapter()


} // end class BaseSolarValueFragment()
