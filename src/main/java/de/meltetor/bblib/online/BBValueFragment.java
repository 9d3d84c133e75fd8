/*
 * Shows a battery's voltage, current and charge, and hosts a ViewPager2 of detail pages for the
 * device below them. onCreate resolves two text colors. onStart looks up the value views in the
 * hosting activity, builds the chart and fills the pager; for the LorreTec app it also wires tap
 * and speech listeners, and then it runs the superclass start. Each status update arrives through
 * updateView, which writes the values and recolors the current. The selected pager page is stored
 * in preferences for each device address and restored on the next start.
 */
package de.meltetor.bblib.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.base.BaseApplication;
import app.base.ColorResIds;
import base.LayoutIds;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.DeviceStatus;
import app.lorretec.online.MagicEyeChart;
import app.lorretec.online.TtsClickListener;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class BBValueFragment extends BaseOnlineFragment
{
    private MagicEyeChart magicEyeChart;
    private TextView currentView;

    private PageAdapter pageAdapter;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    protected ViewPager2 viewPager;
    private ImageView infoImageView;

    private int normalColor;
    private int negativeColor;

    private TextView voltageView;
    private TextView voltageAltView;
    private TextView currentAltView;
    private TextView chargeView;
    private TextView chargeAltView;

    /**
     * Returns the fragment's existing view when there is one, so a repeated call does not inflate
     * a second copy. Otherwise it inflates the layout without attaching it, and the fragment
     * manager attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FileLogger.debugFormat("BBValueFragment", "onCreateView()");
        View v = getView();
        if (v != null)
        {
            FileLogger.debugFormat("BBValueFragment", "onCreateView() - returning already existing View");
            return v;
        }

        View rootView = inflater.inflate(LayoutIds.fragmentBbValue, container, false);

        FileLogger.debugFormat("BBValueFragment", "onCreateView() - finished");

        return rootView;
    }

    @Override
    public void onStart()
    {
        FileLogger.debugFormat("BBValueFragment", "onStart() - ");

        // Views are looked up through the activity's whole view hierarchy, so this relies on the
        // fragment's layout being attached by the time onStart runs. A lookup returns null when
        // the id is absent.
        voltageView = getActivity().findViewById(ViewIds.batteryVoltage);
        voltageAltView = getActivity().findViewById(ViewIds.batteryVoltageAlt);
        currentView = getActivity().findViewById(ViewIds.batteryCurrent);
        currentAltView = getActivity().findViewById(ViewIds.batteryCurrentAlt);
        chargeView = getActivity().findViewById(ViewIds.batteryCharge);
        chargeAltView = getActivity().findViewById(ViewIds.batteryChargeAlt);
        infoImageView = getActivity().findViewById(ViewIds.batteryInfo);

        viewPager = getActivity().findViewById(ViewIds.topPager);
        if (viewPager == null)
        {
            FileLogger.errorFormat(getLogTag(), "onStart() - View TopPager not found");
        }

        FileLogger.debugFormat("BBValueFragment", String.format("onStart() - model=%s", device.getModel()));
        // updateCurrent uses magicEyeChart without a null check, so the chart is created here,
        // before the superclass call.
        magicEyeChart = new MagicEyeChart(getActivity(), device);
        magicEyeChart.setupPieChart();

        // This runs on every start, so a new adapter is built and the child page fragments are
        // recreated each time.
        setupPager();

        // Tap and speech actions are only wired for the LorreTec app. Otherwise the value views
        // get no listeners.
        if (((BaseApplication) getActivity().getApplication()).isLorreTecApp())
        {
            setupClickListeners();
        }

        super.onStart();

        FileLogger.debugFormat("BBValueFragment", "onStart() - finished");
    }

    /**
     * Removes this fragment as a shared-preferences change listener before the superclass
     * teardown, so later preference changes no longer reach it.
     */
    @Override
    public void onDestroy()
    {
        FileLogger.debugFormat("BBValueFragment", "onDestroy() - ");
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    /**
     * Reads notifyData at the moment of the tap and shows a long toast with the battery's minimum
     * and maximum voltage. If the data or either bound is null, it only logs and returns. A
     * minimum of 11.8 and a maximum of 14.4 print as "11.80 V" and "14.40 V" below the localized
     * title. Both voltage views share one instance.
     */
    protected class OnBatteryActVoltageClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            DeviceStatus aNotifyBB = notifyData;
            if (aNotifyBB == null)
            {
                FileLogger.debugFormat(getLogTag(), "OnBatteryActVoltageClickListener.onClick() - aNotifyBB is null");
                return;
            }

            if (aNotifyBB.getBatteryMinVoltage() == null)
            {
                FileLogger.debugFormat(getLogTag(), "OnBatteryActVoltageClickListener.onClick() - aNotifyBB.getBatteryMinVoltageV() is null");
                return;
            }

            if (aNotifyBB.getBatteryMaxVoltage() == null)
            {
                FileLogger.debugFormat(getLogTag(), "OnBatteryActVoltageClickListener.onClick() - aNotifyBB.getBatteryMaxVoltageV() is null");
                return;
            }

            String messageText = String.format("%s%n%3.2f V %s%n%3.2f V %s",
                    getString(StringRes.batteryVoltage), aNotifyBB.getBatteryMinVoltage(), getString(StringRes.minimum),
                    aNotifyBB.getBatteryMaxVoltage(), getString(StringRes.maximum));

            FileLogger.verbose(getLogTag(), String.format("OnBatteryActVoltageClickListener.onClick() - showing toast: %s", messageText));
            Toast minMaxToast = Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG);
            minMaxToast.show();
        }
    }

    /**
     * Shows the same minimum/maximum toast for the battery charge in ampere hours. %6.2f pads to
     * six characters, so 95.5 prints as " 95.50 Ah".
     */
    private class OnBatteryActChargeClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            DeviceStatus aNotifyBB = notifyData;
            if (aNotifyBB == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActChargeClickListener.onClick() - aNotifyBB is null");
                return;
            }

            if (aNotifyBB.getBatteryMinCharge() == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActChargeClickListener.onClick() - aNotifyBB.getBatteryMinChargeAh() is null");
                return;
            }

            if (aNotifyBB.getBatteryMaxCharge() == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActChargeClickListener.onClick() - aNotifyBB.getBatteryMaxChargeAh() is null");
                return;
            }

            String messageText = String.format("%s%n%6.2f Ah %s%n%6.2f Ah %s",
                    getString(StringRes.batteryCharge), aNotifyBB.getBatteryMinCharge(), getString(StringRes.minimum),
                    aNotifyBB.getBatteryMaxCharge(), getString(StringRes.maximum));

            FileLogger.verbose("BBValueFragment", String.format("OnBatteryActChargeClickListener.onClick() - showing toast: %s", messageText));
            Toast minMaxToast = Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG);
            minMaxToast.show();
        }
    }

    /**
     * Shows the same toast for the current. The space flag in % 5.1f reserves a sign position, so
     * 3.2 prints as "  3.2 A" and -3.2 as " -3.2 A", and both lines stay aligned.
     */
    private class OnBatteryActCurrentClickListener
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            DeviceStatus aNotifyBB = notifyData;
            if (aNotifyBB == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActCurrentClickListener.onClick() - aNotifyBB is null");
                return;
            }

            if (aNotifyBB.getBatteryMinCurrent() == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActCurrentClickListener.onClick() - aNotifyBB.getBatteryMinCurrentA() is null");
                return;
            }

            if (aNotifyBB.getBatteryMaxCurrent() == null)
            {
                FileLogger.debugFormat("BBValueFragment", "OnBatteryActCurrentClickListener.onClick() - aNotifyBB.getBatteryMaxCurrentA() is null");
                return;
            }
            String messageText = String.format("%s%n% 5.1f A %s%n% 5.1f A %s",
                    getString(StringRes.batteryCurrent), aNotifyBB.getBatteryMinCurrent(), getString(StringRes.minimum),
                    aNotifyBB.getBatteryMaxCurrent(), getString(StringRes.maximum));

            FileLogger.verbose("BBValueFragment", String.format("OnBatteryActCurrentClickListener.onClick() - showing toast: %s", messageText));
            Toast minMaxToast = Toast.makeText(getContext(), messageText, Toast.LENGTH_LONG);
            minMaxToast.show();
        }
    }

    /**
     * Calls setOnClickListener directly on each view, so every view found in onStart must be
     * non-null here. The info icon reads values aloud. The main and alternate views of each
     * quantity share one listener.
     */
    private void setupClickListeners()
    {
        infoImageView.setOnClickListener(new TtsClickListener(getActivity())
        {
            @Override
            protected void performAction()
            {
                DeviceStatus aNotifyBB = notifyData;

                if (aNotifyBB == null)
                    return;

                // All three values must be present. If any one is missing, nothing is spoken, not
                // even the current. For example, a SoC of 85.4 and a charge of 120.3 are spoken as
                // " 85 %, 120" followed by the ampere-hours word.
                if ((aNotifyBB.getBatteryActSoc() == null) || (aNotifyBB.getBatteryActCharge() == null) || (aNotifyBB.getBatteryActCurrent() == null))
                    return;

                speak("%s %3.0f %%, %3.0f %s", getString(StringRes.batteryCharge), aNotifyBB.getBatteryActSoc(),
                        aNotifyBB.getBatteryActCharge(), getString(StringRes.ampereHours));

                speak("%s %5.1f %s", getString(StringRes.batteryCurrent), aNotifyBB.getBatteryActCurrent(),
                        getString(StringRes.amperes));
            }
        });

        OnBatteryActVoltageClickListener voltageClickListener = new OnBatteryActVoltageClickListener();
        voltageView.setOnClickListener(voltageClickListener);
        voltageAltView.setOnClickListener(voltageClickListener);
        OnBatteryActCurrentClickListener currentClickListener = new OnBatteryActCurrentClickListener();
        currentView.setOnClickListener(currentClickListener);
        currentAltView.setOnClickListener(currentClickListener);
        OnBatteryActChargeClickListener chargeClickListener = new OnBatteryActChargeClickListener();
        chargeView.setOnClickListener(chargeClickListener);
        chargeAltView.setOnClickListener(chargeClickListener);
    }

    /**
     * Calls the getters directly, so aDeviceStatus must be non-null. Voltage goes to the main and
     * alternate views through setPairTextOrHide, current goes to updateCurrent, and charge is
     * written only to chargeView.
     */
    @Override
    protected void updateView(DeviceStatus aDeviceStatus)
    {
        setPairTextOrHide("%4.2f", voltageView, voltageAltView, aDeviceStatus.getBatteryActVoltage());
        updateCurrent(aDeviceStatus.getBatteryActCurrent(), aDeviceStatus.getBatteryActSoc());
        BaseOnlineFragment.setTextOrHide(chargeView, "%5.1f Ah", aDeviceStatus.getBatteryActCharge());
    }

    /**
     * A null current returns before anything is written, so the previous text, color and chart
     * stay on screen. The SoC is passed to the chart as given and may be null.
     */
    private void updateCurrent(Double aCurrent, Double aSoc)
    {
        if ((currentView == null) || (currentAltView == null))
        {
            return;
        }
        if (aCurrent == null)
        {
            return;
        }

        setPairTextOrHide("%4.2f", currentView, currentAltView, aCurrent);

        // With the red-if-negative preference on (the default), any negative current turns red,
        // for example -0.4 A. With it off, only magnitudes above 50 A turn red, in either
        // direction: -60 A and 60 A are red, while -10 A keeps the normal color.
        boolean redIfNegative = preferences.getBoolean("pref_key_red_if_negative", true);
        if ( ((!redIfNegative) && (Math.abs(aCurrent) > 50))
                    ||
             ((redIfNegative) && (aCurrent < 0))        )
        {
            currentView.setTextColor(negativeColor);
            currentAltView.setTextColor(negativeColor);
        }
        else
        {
            currentView.setTextColor(normalColor);
            currentAltView.setTextColor(normalColor);
        }
        magicEyeChart.updateChart(aCurrent, aSoc);
    }

    /**
     * Resolves both text colors into color ints once, so updateCurrent can apply them on every
     * update without resource lookups. It calls getActivity(), so the fragment must be attached at
     * this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FileLogger.debugFormat("BBValueFragment", "onCreate()");
        super.onCreate(savedInstanceState);

        Resources resources = getActivity().getResources();
        normalColor = ResourcesCompat.getColor(resources, ColorResIds.normalText, null);
        negativeColor = ResourcesCompat.getColor(resources, ColorResIds.negativeText, null);

        FileLogger.debugFormat("BBValueFragment", "onCreate() - finished");
    }

    @Override
    protected String getLogTag()
    {
        return "BBValueFragment";
    }

    /**
     * Serves fragment instances built in advance: createFragment returns the stored instance at
     * that position, and getItemCount is the list size. The list must therefore be complete before
     * the adapter is set on the pager.
     */
    private class PageAdapter
            extends FragmentStateAdapter
    {
        protected ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public PageAdapter(Fragment aContainingFragment)
        {
            super(aContainingFragment);
        }

        @Override
        public Fragment createFragment(int position)
        {
            return fragments.get(position);
        }

        /**
         * Skips null fragments, so the list never holds a null entry that createFragment would
         * hand to the pager.
         */
        public void addFragment(Fragment aFragment)
        {
            if (aFragment == null)
            {
                return;
            }
            fragments.add(aFragment);
        }

        /**
         * Instantiates the page by class name through the given FragmentFactory, so a custom
         * factory takes effect, and attaches the shared argument bundle.
         */
        public void addFragmentOfClass(FragmentFactory aFragmentFactory, Context aContext,
                                       Class aFragmentClass, Bundle aArguments)
        {
            Fragment myFragment = aFragmentFactory.instantiate(
                    aContext.getClassLoader(),
                    aFragmentClass.getName());
            myFragment.setArguments(aArguments);
            addFragment(myFragment);
        }

        @Override
        public int getItemCount()
        {
            return fragments.size();
        }
    }

    /**
     * A basic-model device gets a single basic page. Any other device gets the solar page, plus a
     * booster page when the per-device BOOSTER_CONNECTED_ preference is true and a relay page when
     * the device has relays. For example, a non-basic device with both yields solar at 0, booster
     * at 1 and relay at 2.
     */
    protected void setupPager()
    {
        pageAdapter = new PageAdapter(this);

        FragmentFactory fragmentFactory = getChildFragmentManager().getFragmentFactory();

        Bundle arguments = new Bundle();
        // Every page receives this same Bundle instance, which carries the device as a Parcelable
        // under this key.
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", device);

        if (getDevice().isBasicModel())
        {
            pageAdapter.addFragmentOfClass(fragmentFactory, getActivity(), BBValueBasicFragment.class, arguments);
        }
        else
        {
            pageAdapter.addFragmentOfClass(fragmentFactory, getActivity(), BBValueSolarFragment.class, arguments);

            if (preferences.getBoolean("BOOSTER_CONNECTED_" + device.getAddress(), false))
            {
                pageAdapter.addFragmentOfClass(fragmentFactory, getActivity(), BBValueBoosterFragment.class, arguments);
            }
            if (device.hasRelais())
            {
                pageAdapter.addFragmentOfClass(fragmentFactory, getActivity(), BBValueRelaisFragment.class, arguments);
            }
        }

        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(999); // keep all pages alive
        // The stored index refers to the page order built above. If the booster or relay page was
        // added or dropped since it was saved, the same index selects a different page.
        int position = preferences.getInt("SWITCH_TOP_PAGE_" + device.getAddress(), 0);
        FileLogger.debugFormat(getLogTag(), String.format("onStart() - position from preferences=%d", position));
        // The jump is posted to the UI thread's queue, so it runs after this method returns rather
        // than immediately. It moves to the page without a scroll animation.
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                viewPager.setCurrentItem(position, false);
            }
        });
        // Every newly selected page index is written back under the same per-device key read
        // above. The callback of an earlier start is dropped first, so only one is registered.
        if (pageChangeCallback != null)
        {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                FileLogger.verbose(getLogTag(), String.format("onPageSelected() - selected tab position=%d", position));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("SWITCH_TOP_PAGE_" + device.getAddress(), position);
                editor.apply();
                super.onPageSelected(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
    }
}
