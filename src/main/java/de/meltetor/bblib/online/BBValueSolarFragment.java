/*
 * Shows live solar readings for one device and refreshes them from each DeviceStatus passed to
 * updateView. The readings are solar current, solar power and temperature, plus either a pager of
 * solar totals (solar and hybrid models) or plain text views (other models). findViews binds the
 * views and does the one-time layout setup, and the viewsPresent flag keeps that setup from
 * running twice. An ImageSwitcher shows one of five symbols, picked from the current solar current
 * relative to a per-device peak current that is kept in SharedPreferences and raised as higher
 * currents arrive. Tap and speech listeners are attached only when the application's
 * isLorreTecApp() check is true.
 */
package de.meltetor.bblib.online;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.base.BaseApplication;
import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.base.ViewIds;
import app.lorretec.online.TtsClickListener;
import app.logging.FileLogger;
import app.solar.DeviceStatus;

import de.meltetor.bblib.DeviceModel;

public class BBValueSolarFragment extends BaseSolarValueFragment implements ViewSwitcher.ViewFactory {

    /**
     * Most readings have a main and an "Alt" TextView; setPairTextOrHide and the click listeners
     * treat each pair as one value.
     */
    private TextView currentTextView;
    private TextView currentAltTextView;
    private TextView powerTextView;
    private TextView powerAltTextView;
    private TextView ampHoursTextView;
    private TextView ampHoursAltTextView;
    private TextView wattsTextView;
    private TextView wattsAltTextView;
    private TextView temperatureTextView;
    private TextView temperatureAltTextView;
    /**
     * Five symbol drawables, from none (0) to max (4), filled in onCreate; updateSolarSymbol
     * indexes into this array.
     */
    private int[] symbolResIds;
    /**
     * Highest whole-ampere solar current seen for this device, loaded in onCreate (default 1) and
     * raised in updateSolarSymbol. It is the divisor of the symbol formula, and its preference key
     * is the same one BSValueFragment uses.
     */
    private int maxSolarCurrent;
    /**
     * Starts at -1 so the first computed index always differs and the first update always sets a
     * symbol.
     */
    private int currentSymbolIndex = -1;
    private ImageSwitcher solarSymbolSwitcher;

    /**
     * Called from findViews, and only in the LorreTec app.
     */
    private void setUpClickListeners() {

        // SolarSymbol
        solarSymbolSwitcher.setOnClickListener(new TtsClickListener(getActivity()) {

            @Override
            protected void performAction() {
                // Both checks keep speak from formatting a missing value; nothing is spoken when
                // no current is known.
                if (notifyData != null && notifyData.getSolarActCurrent() != null) {
                    speak("%s %5.1f %s", getString(StringRes.speechSolarCurrentBb), notifyData.getSolarActCurrent(), getString(StringRes.speechAmpere));
                }
            }
        });

        // SolarActCurrent
        SolarActCurrentClickListener lSolarActCurrentClickListener = new SolarActCurrentClickListener();
        // One listener instance serves both views of the pair.
        currentTextView.setOnClickListener(lSolarActCurrentClickListener);
        currentAltTextView.setOnClickListener(lSolarActCurrentClickListener);

        // ActTemperatureC
        OnTemperatureActCurrentClickListener lTemperatureActCurrentClickListener =
                new OnTemperatureActCurrentClickListener();
        temperatureTextView.setOnClickListener(lTemperatureActCurrentClickListener);
        temperatureAltTextView.setOnClickListener(lTemperatureActCurrentClickListener);

        // Solar and hybrid models show total charge in the pager and have these text views hidden
        // by findViews, so the tap is wired only for the other models.
        if (!isSolarOrHybridModel()) {


            // SolarTotCharge
            SolarTotChargeClickListener lSolarTotChargeClickListener = new SolarTotChargeClickListener();
            ampHoursTextView.setOnClickListener(lSolarTotChargeClickListener);
            ampHoursAltTextView.setOnClickListener(lSolarTotChargeClickListener);
        }
    }

    /**
     * Update the TextView displaying the temperature
     */
    private void updateTemperature(final Double aActTemperatureC) {
        // A missing temperature shows a fixed "unavailable" text instead of hiding the view.
        if (aActTemperatureC == null) {
            temperatureTextView.setText(StringRes.temperatureUnavailable);
        } else {
            setTextOrHide(temperatureTextView, "%3.1f \u2103 ", aActTemperatureC);
        }
    }

    /**
     * Writes the current text and chooses the symbol index. A null current leaves the text
     * untouched and selects symbol 0.
     */
    private void updateSolarSymbol(final Double tmpSolarCurrentA) {
        int lSymbolIndex = 0;
        if (tmpSolarCurrentA != null) {
            setPairTextOrHide("%4.2f", currentTextView, currentAltTextView, tmpSolarCurrentA);


            // Set High score of Solar maxA
            if (tmpSolarCurrentA.intValue() > maxSolarCurrent) {
                maxSolarCurrent = tmpSolarCurrentA.intValue();
                SharedPreferences.Editor lEditor = preferences.edit();
                lEditor.putInt("MAX_SOLAR_CURRENT_" + device.getAddress(), maxSolarCurrent);
                lEditor.apply();
                BackupManager lBackupManager = new BackupManager(getContext());
                lBackupManager.dataChanged();
            }

            // map actA to a symbol index
            if (tmpSolarCurrentA.floatValue() > maxSolarCurrent) {
                lSymbolIndex = 4;
            } else if (tmpSolarCurrentA.floatValue() > 0.1f) {
                // Up to 1 A shows symbol 1. Above that, index = ((A - 1) * 4 + 0.9) / max,
                // truncated, plus 1. With max 10, 10 A gives 4, 5 A gives 2 and 3 A gives 1. For
                // A <= max and max >= 1 the result stays within 1..4.
                if (tmpSolarCurrentA.floatValue() > 1f) {
                    float value = (tmpSolarCurrentA.floatValue() - 1f) * 4f;
                    value += 0.9f;
                    lSymbolIndex = (int) (value / maxSolarCurrent) + 1;
                } else {
                    lSymbolIndex = 1;
                }
            }
        }
        // The image changes only when the index changes, so the three-second fade does not restart
        // on every update. An index outside 0..4 is logged together with its inputs, and the
        // symbol is left as it was.
        try {
            if (lSymbolIndex != currentSymbolIndex) {
                solarSymbolSwitcher.setImageResource(symbolResIds[lSymbolIndex]);
                currentSymbolIndex = lSymbolIndex;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            String lErrorMsg = String.format(
                    "MaxSolarCurrent=%d, tmpSolarCurrentA=%5.2f, SymbolIndex=%d",
                    maxSolarCurrent, tmpSolarCurrentA, lSymbolIndex);
            FileLogger.error("BBValueSolarFragment", lErrorMsg, e);
        }
    }

    /**
     * BB20 always counts as having a booster; other models follow the device's booster setting.
     */
    private boolean isBoosterConnected() {
        // The setting is stored per device address and defaults to false when it is absent.
        return ((device.getModel() == DeviceModel.BB20) || preferences.getBoolean("BOOSTER_CONNECTED_" + device.getAddress(), false));
    }

    @Override
    public void onStart() {
        FileLogger.debug("BBValueSolarFragment", "onStart() - ");

        // findViews returns at once after a successful pass, so calling it here and again from
        // updateView binds the views only once.
        findViews();

        // When the switcher is not yet in the activity's layout, viewsPresent stays false and
        // updateView tries findViews again.
        if (!viewsPresent) {
            FileLogger.debug(getLogTag(), "onStart() - views not present");
        }

        super.onStart();
        FileLogger.debug("BBValueSolarFragment", "onStart() - finished");
    }

    @Override
    protected void updateView(DeviceStatus aNotifyBB) {

        // If the view isn't present, fetch it.
        if (!viewsPresent) {
            findViews();
        }
        // Ensure Views are already present
        if (currentTextView == null) {
            FileLogger.debug("BBValueSolarFragment", "updateView() - onStart() not yet executed. Doing nothing");
            return;
        }

        updateSolarSymbol(aNotifyBB.getSolarActCurrent());

        setPairTextOrHide("%4.2f", powerTextView, powerAltTextView, aNotifyBB.getSolarActPower());

        // Pager tabs 0 to 3 always carry totals and voltage, and tab 4 carries booster input only
        // when isBoosterConnected is true. This must match the tab count given to setupPager in
        // findViews and the placeholders set in onPagerReady.
        if (isSolarOrHybridModel()) {

            setPagerTabValue(0, "%5.2f Ah", aNotifyBB.getSolarTotCharge(), StringRes.tabSolarTotalCharge);
            setPagerTabValue(1, "%d W ", aNotifyBB.getSolarMaxPower(), StringRes.tabSolarMaxPower);
            setPagerTabValue(2, "%d Wh", aNotifyBB.getSolarTotEnergy(), StringRes.tabSolarTotalEnergy);
            setPagerTabValue(3, "%5.2f V", aNotifyBB.getSolarActVoltage(), StringRes.tabSolarVoltage);

            if (isBoosterConnected()) {
                setPagerTabValue(4, "%5.2f V ", aNotifyBB.getBoosterInpVoltage(), StringRes.tabBoosterInputVoltage);
            }

            updateSolarStatus(aNotifyBB.getSolarChargerStatus());
        } else {
            setTextOrHide(ampHoursTextView, "%5.2f Ah", aNotifyBB.getSolarTotCharge());
            // Only in this branch do the plain text views hold total charge and maximum power; on
            // solar and hybrid models the same values go to the pager.
            setTextOrHide(wattsTextView, "%4d W", aNotifyBB.getSolarMaxPower());
        }
        updateTemperature(aNotifyBB.getActTemperature());
    }

    /**
     * Fetch view references
     */
    @Override
    synchronized protected void findViews() {
        FileLogger.debug(getLogTag(), "findViews() - ");

        if(viewsPresent) {
            return;
        }

        super.findViews();
        currentTextView = getActivity().findViewById(ViewIds.solarCurrentText);
        currentAltTextView = getActivity().findViewById(ViewIds.solarCurrentAltText);
        powerTextView = getActivity().findViewById(ViewIds.solarPowerText);
        powerAltTextView = getActivity().findViewById(ViewIds.solarPowerAltText);
        ampHoursTextView = getActivity().findViewById(ViewIds.solarTotalChargeText);
        ampHoursAltTextView = getActivity().findViewById(ViewIds.solarTotalChargeAltText);
        wattsTextView = getActivity().findViewById(ViewIds.solarMaxPowerText);
        wattsAltTextView = getActivity().findViewById(ViewIds.solarMaxPowerAltText);

        temperatureTextView = getActivity().findViewById(ViewIds.temperatureText);
        temperatureAltTextView = getActivity().findViewById(ViewIds.temperatureAltText);
        solarSymbolSwitcher = getActivity().findViewById(ViewIds.solarSymbolSwitcher);

        // Finding the switcher marks the layout as present. Only then is viewsPresent set and the
        // one-time setup run; otherwise the references are fetched again on the next call.
        if (solarSymbolSwitcher != null) {

            viewsPresent = true;
            if (isSolarOrHybridModel()) {
                // Five tabs with a booster, four without; each tab index written by updateView
                // must be below this count.
                setupPager(isBoosterConnected() ? 5 : 4);
                ampHoursTextView.setVisibility(View.GONE);
                ampHoursAltTextView.setVisibility(View.GONE);
                wattsTextView.setVisibility(View.GONE);
                wattsAltTextView.setVisibility(View.GONE);
                valuePager.setVisibility(View.VISIBLE);
                solarView.setVisibility(View.VISIBLE);

                // Sets an initial charger status of 0 before any device data has arrived.
                updateSolarStatus(0);
            } else {
                // hide solar view
                solarView.setVisibility(View.GONE);

                valuePager.setVisibility(View.GONE);

                ampHoursTextView.setVisibility(View.VISIBLE);
                ampHoursAltTextView.setVisibility(View.VISIBLE);
                wattsTextView.setVisibility(View.VISIBLE);
                wattsAltTextView.setVisibility(View.VISIBLE);
            }

            // Both fades last 3000 ms. setAnimateFirstView(false) below makes the first image
            // appear without fading.
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            fadeIn.setDuration(3000);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            fadeOut.setDuration(3000);

            solarSymbolSwitcher.setAnimateFirstView(false);
            solarSymbolSwitcher.setInAnimation(fadeIn);
            solarSymbolSwitcher.setOutAnimation(fadeOut);
            // The factory must be set before setImageResource, because the switcher holds the
            // image in views it creates through makeView.
            solarSymbolSwitcher.setFactory(this);

            FileLogger.debug("BBValueSolarFragment", String.format("onStart() - model=%s", device.getModel()));

            // The max symbol is shown first while currentSymbolIndex is still -1, so the first
            // update always replaces it.
            solarSymbolSwitcher.setImageResource(ChartStyles.solarSymbolMax);

            final BaseApplication application = (BaseApplication) getActivity().getApplication();
            // This block runs only on the pass that sets viewsPresent, so the listeners are
            // attached once.
            if (application.isLorreTecApp()) {
                setUpClickListeners();
            }
        }
    }

    @Override
    protected void onPagerReady() {
        // Each tab shows "-" until the first status fills in its value; tab 4 exists only when a
        // booster is connected.
        setPagerTabText(0, "-", StringRes.tabSolarTotalCharge);
        setPagerTabText(1, "-", StringRes.tabSolarMaxPower);
        setPagerTabText(2, "-", StringRes.tabSolarTotalEnergy);
        setPagerTabText(3, "-", StringRes.tabSolarVoltage);
        if (isBoosterConnected()) {
            setPagerTabText(4, "-", StringRes.tabBoosterInputVoltage);
        }
    }

    /**
     * Hybrid models count as solar here, which is what decides pager versus plain views in
     * findViews, updateView and setUpClickListeners.
     */
    protected boolean isSolarOrHybridModel() {
        return (device.getModel().isSolar() || device.getModel().isHybrid());
    }

    @Override
    public View makeView() {
        // create a new ImageView for the switcher
        ImageView view = new ImageView(getActivity());
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debug("BBValueSolarFragment", "onCreate()");

        super.onCreate(savedInstanceState);


        // Read after super.onCreate, which is where preferences and device must already be usable.
        // If this device has no stored peak, the peak starts at 1 ampere.
        maxSolarCurrent = preferences.getInt("MAX_SOLAR_CURRENT_" + device.getAddress(), 1);

        symbolResIds = new int[5];
        symbolResIds[0] = ChartStyles.solarSymbolNone;
        symbolResIds[1] = ChartStyles.solarSymbolLow;
        symbolResIds[2] = ChartStyles.solarSymbolMedium;
        symbolResIds[3] = ChartStyles.solarSymbolHigh;
        symbolResIds[4] = ChartStyles.solarSymbolMax;

        FileLogger.debug("BBValueSolarFragment", "onCreate() - finished");
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
        FileLogger.debug("BBValueSolarFragment", "onCreateView()");

        // When the fragment already has a view, that view is returned as it is instead of
        // inflating a new one.
        View view = getView();

        if (view != null) {
            FileLogger.debug("BBValueSolarFragment", "onCreateView() - returning already existing View");
            return view;
        }

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        view = aInflater.inflate(ChartSettings.fragmentBbValueSolar, aContainer, false);
        FileLogger.debug("BBValueSolarFragment", "onCreateView() - finished");
        return view;
    }

    @Override
    public void onDestroy() {
        FileLogger.debug("BBValueSolarFragment", "onDestroy() - ");
        // Removes this fragment as a preference-change listener before the base class tears down.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected String getLogTag() {
        return "BBValueSolarFragment";
    }


    /**
     * Shows a long toast with the minimum and maximum temperatures. If the status or either value
     * is null, it only logs and shows nothing. The "% 4.2f" space flag puts a leading space before
     * positive values so they line up with negative ones.
     */
    private class OnTemperatureActCurrentClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View aView) {
            if (notifyData == null) {
                FileLogger.debug("BBValueSolarFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB is null");
            } else {
                final Double lMinTemperatureC = notifyData.getMinTemperature();
                if (lMinTemperatureC == null) {
                    FileLogger.debug("BBValueSolarFragment",
                            "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMinTemperatureC() is null");
                } else {
                    final Double lMaxTemperatureC = notifyData.getMaxTemperature();
                    if (lMaxTemperatureC == null) {
                        FileLogger.debug("BBValueSolarFragment",
                                "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMaxTemperatureC() is null");
                    } else {
                        // Both values are read again from notifyData at the moment of the tap; the
                        // checks above guarantee they are not null.
                        String msg = String.format(
                                "%s%n% 4.2f \u2103 %s%n% 4.2f \u2103 %s",
                                getString(StringRes.temperatureToastTitle),
                                notifyData.getMinTemperature(),
                                getString(StringRes.minimumSuffix),
                                notifyData.getMaxTemperature(),
                                getString(StringRes.maximumSuffix));

                        FileLogger.verbose("BBValueSolarFragment",
                                String.format("OnTemperatureActCurrentClickListener.onClick() - showing toast: %s", msg));
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
