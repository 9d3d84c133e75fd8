/*
 * Shows live readings for one device and refreshes them from each DeviceStatus passed to
 * updateView. The readings are solar current, battery voltage and solar power, plus total charge,
 * total energy and solar voltage, shown either in a three-tab pager (solar models) or in plain
 * text views. findViews binds the views, and the viewsPresent flag keeps its one-time setup from
 * running twice. An ImageSwitcher picks one of five symbols from the solar current relative to a
 * stored per-device peak current, which is raised as higher currents arrive. Tap and speech
 * listeners are added only when the application's isLorreTecApp() check is true.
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

public class BSValueFragment extends BaseSolarValueFragment implements ViewSwitcher.ViewFactory {

    private TextView currentTextView;
    private TextView currentAltTextView;
    private TextView voltageTextView;
    private TextView voltageAltTextView;
    private TextView ampHoursTextView;
    private TextView ampHoursAltTextView;
    private TextView powerTextView;
    private TextView wattHoursTextView;
    private TextView wattHoursAltTextView;
    /**
     * Five symbol drawables, from none (0) to max (4), filled in onCreate and indexed by
     * updateSolarSymbol.
     */
    private int[] symbolResIds;
    /**
     * Peak whole-ampere solar current for this device, loaded in onCreate (default 1). It is
     * stored under the same preference key as in BBValueSolarFragment and is the divisor of the
     * symbol formula.
     */
    private int maxSolarCurrent;
    /**
     * -1 makes sure the first computed index always triggers an image change.
     */
    private int currentSymbolIndex = -1;
    private ImageSwitcher solarSymbolSwitcher;

    /**
     * Called from findViews, only in the LorreTec app. The voltage fields open a min/max toast.
     */
    private void setUpClickListeners() {

        // SolarSymbol
        solarSymbolSwitcher.setOnClickListener(new TtsClickListener(
                getActivity()) {

            @Override
            protected void performAction() {
                // Nothing is spoken until a status with a solar current exists.
                if (notifyData != null
                        && notifyData.getSolarActCurrent() != null) {
                    speak("%s %5.1f %s", getString(StringRes.speechSolarCurrentBs),
                            notifyData.getSolarActCurrent(),
                            getString(StringRes.speechAmpere));
                }
            }
        });

        // SolarActCurrent
        SolarActCurrentClickListener lSolarActCurrentClickListener = new SolarActCurrentClickListener();
        // The main and Alt views of each pair share one listener instance.
        currentTextView.setOnClickListener(lSolarActCurrentClickListener);
        currentAltTextView.setOnClickListener(lSolarActCurrentClickListener);

        // BatteryActVoltage
        OnBatteryActVoltageClickListener lBatteryActVoltageClickListener = new OnBatteryActVoltageClickListener();
        // Tapping either battery voltage view shows the minimum and maximum voltage toast.
        voltageTextView.setOnClickListener(lBatteryActVoltageClickListener);
        voltageAltTextView.setOnClickListener(lBatteryActVoltageClickListener);
    }

    /**
     * Writes the current text and picks a symbol index. Null current keeps the text and selects 0;
     * 0.1 A or less also gives 0. Example with a peak of 6: 3.5 A gives (2.5 * 4 + 0.9) / 6, about
     * 1.82, truncated to 1, plus 1, so index 2.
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
                // index = ((A - 1) * 4 + 0.9) / max, truncated, plus 1. With max 6, 6 A gives
                // 20.9 / 6 + 1 = 4 and 2 A gives 4.9 / 6 + 1 = 1. For A <= max and max >= 1 the
                // result stays within 1..4.
                if (tmpSolarCurrentA.floatValue() > 1f) {
                    float value = (tmpSolarCurrentA.floatValue() - 1f) * 4f;
                    value += 0.9f;
                    lSymbolIndex = (int) (value / maxSolarCurrent) + 1;
                } else {
                    lSymbolIndex = 1;
                }

            }
        }
        // The image is changed only on a new index, which keeps the 3000 ms fade from restarting
        // on each update. An out-of-range index is logged with its inputs, and the symbol stays as
        // it was.
        try {
            if (lSymbolIndex != currentSymbolIndex) {
                solarSymbolSwitcher.setImageResource(symbolResIds[lSymbolIndex]);
                currentSymbolIndex = lSymbolIndex;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            String lErrorMsg = String.format(
                    "MaxSolarCurrent=%d, tmpSolarCurrentA=%5.2f, SymbolIndex=%d",
                    maxSolarCurrent, tmpSolarCurrentA, lSymbolIndex);
            FileLogger.error("BSValueFragment", lErrorMsg, e);
        }
    }

    /**
     * Only solar models get the pager here; hybrid models are not included in this check.
     */
    private boolean isSolarModel() {
        return device.getModel().isSolar();
    }

    @Override
    public void onStart() {

        FileLogger.debug("BSValueFragment", "onStart() - ");

        // findViews returns at once after a successful pass, so the views are bound only once
        // across restarts.
        findViews();

        if (!viewsPresent) {
            FileLogger.debug(getLogTag(), "onStart() - views not present");
        }

        super.onStart();
        FileLogger.debug("BSValueFragment", "onStart() - finished");
    }

    @Override
    protected void updateView(DeviceStatus aNotifyBB) {

        // Ensure Views are already present
        if (currentTextView == null) {
            FileLogger.debug("BSValueFragment",
                    "updateView() - onStart() not yet executed. Doing nothing");
            return;
        }

        updateSolarSymbol(aNotifyBB.getSolarActCurrent());

        setPairTextOrHide("%4.2f", voltageTextView, voltageAltTextView,
                aNotifyBB.getBatteryActVoltage());

        setTextOrHide(powerTextView, "%5.2f W", aNotifyBB.getSolarActPower());

        // Tab indices 0 to 2 match setupPager(3) and the placeholders set in onPagerReady.
        if (isSolarModel()) {
            setPagerTabValue(0, "%5.2f Ah", aNotifyBB.getSolarTotCharge(), StringRes.tabSolarTotalCharge);
            setPagerTabValue(1, "%d Wh", aNotifyBB.getSolarTotEnergy(), StringRes.tabSolarTotalEnergy);
            setPagerTabValue(2, "%5.2f V", aNotifyBB.getSolarActVoltage(), StringRes.tabSolarVoltage);
            updateSolarStatus(aNotifyBB.getSolarChargerStatus());
        } else {

            setTextOrHide(ampHoursTextView, "%5.2f Ah",
                    aNotifyBB.getSolarTotCharge());

            // "%4d" needs an integer energy value, or String.format throws
            // IllegalFormatConversionException.
            setTextOrHide(wattHoursTextView, "%4d Wh",
                    aNotifyBB.getSolarTotEnergy());
        }
    }

    /**
     * Fetch view references
     */
    @Override
    protected void findViews() {
        FileLogger.debug(getLogTag(), "findViews() - ");

        // After a pass that found the switcher, every later call does nothing.
        if (viewsPresent) {
            return;
        }

        super.findViews();

        currentTextView = getActivity().findViewById(ViewIds.solarCurrentText);
        currentAltTextView = getActivity().findViewById(ViewIds.solarCurrentAltText);
        voltageTextView = getActivity().findViewById(ViewIds.batteryVoltageText);
        voltageAltTextView = getActivity().findViewById(ViewIds.batteryVoltageAltText);
        powerTextView = getActivity().findViewById(ViewIds.solarActPowerText);

        ampHoursTextView = getActivity().findViewById(ViewIds.solarTotalChargeText);
        ampHoursAltTextView = getActivity().findViewById(ViewIds.solarTotalChargeAltText);
        wattHoursTextView = getActivity().findViewById(ViewIds.solarTotalEnergyText);
        wattHoursAltTextView = getActivity().findViewById(ViewIds.solarTotalEnergyAltText);

        // Pager, switcher and listeners are set up once, on the pass that finds the switcher.
        if (getActivity().findViewById(ViewIds.solarSymbolSwitcher) == null) {
            return;
        }
        // Set before the setup below, so a later call cannot start it again.
        viewsPresent = true;

        if (isSolarModel()) {
            // Three tabs: total charge, total energy and solar voltage.
            setupPager(3);
            ampHoursTextView.setVisibility(View.GONE);
            ampHoursAltTextView.setVisibility(View.GONE);
            wattHoursTextView.setVisibility(View.GONE);
            wattHoursAltTextView.setVisibility(View.GONE);
            solarView.setVisibility(View.VISIBLE);
            valuePager.setVisibility(View.VISIBLE);

            // Sets an initial charger status of 0 before any data arrives.
            updateSolarStatus(0);
        } else {
            valuePager.setVisibility(View.GONE);

            // hide solar view
            solarView.setVisibility(View.GONE);
            ampHoursTextView.setVisibility(View.VISIBLE);
            ampHoursAltTextView.setVisibility(View.VISIBLE);
            wattHoursTextView.setVisibility(View.VISIBLE);
            wattHoursAltTextView.setVisibility(View.VISIBLE);
        }

        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        fadeIn.setDuration(3000);
        // Each fade also paints a background color behind the animated view while it runs.
        fadeIn.setBackgroundColor(Color.parseColor("#ff000000"));
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        fadeOut.setDuration(3000);
        fadeOut.setBackgroundColor(Color.parseColor("#ff000000"));

        // The switcher is configured only when the field is still unset. setFactory must come
        // before setImageResource so that the switcher has views to hold the image.
        if (solarSymbolSwitcher == null) {
            solarSymbolSwitcher = getActivity().findViewById(ViewIds.solarSymbolSwitcher);
            solarSymbolSwitcher.setAnimateFirstView(false);

            solarSymbolSwitcher.setInAnimation(fadeIn);
            solarSymbolSwitcher.setOutAnimation(fadeOut);

            solarSymbolSwitcher.setFactory(this);
            // The max symbol shows first, and the first update replaces it because
            // currentSymbolIndex starts at -1.
            solarSymbolSwitcher.setImageResource(ChartStyles.solarSymbolMax);
        }

        // Runs once, on the pass that sets viewsPresent.
        final BaseApplication application = (BaseApplication) getActivity().getApplication();
        if (application.isLorreTecApp()) {
            setUpClickListeners();
        }
    }

    @Override
    protected void onPagerReady() {
        // "-" fills each tab until the first status arrives.
        setPagerTabText(0, "-", StringRes.tabSolarTotalCharge);
        setPagerTabText(1, "-", StringRes.tabSolarTotalEnergy);
        setPagerTabText(2, "-", StringRes.tabSolarVoltage);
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
        FileLogger.debug("BSValueFragment", "onCreate()");

        super.onCreate(savedInstanceState);


        // Read after super.onCreate, so preferences and device are already available. If no peak
        // is stored for this device address, it starts at 1 ampere.
        maxSolarCurrent = preferences.getInt(
                "MAX_SOLAR_CURRENT_" + device.getAddress(), 1);

        symbolResIds = new int[5];
        symbolResIds[0] = ChartStyles.solarSymbolNone;
        symbolResIds[1] = ChartStyles.solarSymbolLow;
        symbolResIds[2] = ChartStyles.solarSymbolMedium;
        symbolResIds[3] = ChartStyles.solarSymbolHigh;
        symbolResIds[4] = ChartStyles.solarSymbolMax;
        FileLogger.debug("BSValueFragment", "onCreate() - finished");
    }

    @Override
    public View onCreateView(LayoutInflater aInflater,
                             ViewGroup aContainer, Bundle savedInstanceState) {
        FileLogger.debug("BSValueFragment", "onCreateView()");

        // An existing view is returned as it is; otherwise the layout is inflated without
        // attaching it to the container.
        View view = getView();

        if (view != null) {
            FileLogger.debug("BSValueFragment", "onCreateView() - returning already existing View");
            return view;
        }

        view = aInflater.inflate(ChartSettings.fragmentBsValue, aContainer, false);
        FileLogger.debug("BSValueFragment", "onCreateView() - finished");
        return view;
    }

    @Override
    protected String getLogTag() {
        return "BSValueFragment";
    }

    /**
     * Show popup with Min and Max battery voltage
     */
    protected class OnBatteryActVoltageClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View aView) {
            if (notifyData == null) {
                FileLogger.debug(getLogTag(), "OnBatteryActVoltageClickListener.onClick() - aNotifyBB is null");
            } else {
                final Double lMinBatteryVoltageV = notifyData
                        .getBatteryMinVoltage();
                if (lMinBatteryVoltageV == null) {
                    FileLogger.debug(getLogTag(),
                            "OnBatteryActVoltageClickListener.onClick() - aNotifyBB.getBatteryMinVoltageV() is null");
                } else {
                    final Double lMaxBatteryVoltageV = notifyData
                            .getBatteryMaxVoltage();
                    if (lMaxBatteryVoltageV == null) {
                        FileLogger.debug(getLogTag(),
                                "OnBatteryActVoltageClickListener.onClick() - aNotifyBB.getBatteryMaxVoltageV() is null");
                    } else {
                        String msg = String.format(
                                "%s%n%3.2f V %s%n%3.2f V %s",
                                getString(StringRes.batteryVoltageToastTitle),
                                notifyData.getBatteryMinVoltage(),
                                getString(StringRes.minimumSuffix),
                                notifyData.getBatteryMaxVoltage(),
                                getString(StringRes.maximumSuffix));

                        FileLogger.verbose(getLogTag(), String.format(
                                "OnBatteryActVoltageClickListener.onClick() - showing toast: %s", msg));

                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
