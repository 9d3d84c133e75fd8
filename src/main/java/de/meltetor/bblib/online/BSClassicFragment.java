/*
 * Shows five fixed readings of a device as text: battery voltage, solar current, solar power,
 * total charge and total energy. onStart looks the views up in the activity before super.onStart
 * runs. updateView then formats each DeviceStatus value into its view through setTextOrHide, and
 * onCreateView inflates the layout only when no view exists yet.
 */
package de.meltetor.bblib.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.ChartSettings;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.DeviceStatus;

public class BSClassicFragment extends BaseOnlineFragment {
    private TextView voltageTextView;
    private TextView currentTextView;
    private TextView powerTextView;
    private TextView ampHoursTextView;
    private TextView wattHoursTextView;

    @Override
    public void onStart() {
        // The views are looked up again on each start from the activity's view hierarchy;
        // updateView writes to them without checking, so they must be bound first.
        voltageTextView = getActivity().findViewById(ViewIds.classicBatteryVoltageText);
        currentTextView = getActivity().findViewById(ViewIds.classicSolarCurrentText);
        powerTextView = getActivity().findViewById(ViewIds.classicSolarPowerText);
        ampHoursTextView = getActivity().findViewById(ViewIds.classicTotalChargeText);
        wattHoursTextView = getActivity().findViewById(ViewIds.classicTotalEnergyText);
        super.onStart();
        FileLogger.debug("BSClassicFragment", "onStart() - finished");
    }

    @Override
    protected void updateView(DeviceStatus aNotifyBB) {
        setTextOrHide(voltageTextView, "%7.2f V ", aNotifyBB.getBatteryActVoltage());

        setTextOrHide(currentTextView, "%7.2f A ", aNotifyBB.getSolarActCurrent());

        setTextOrHide(powerTextView, "%7.2f W ", aNotifyBB.getSolarActPower());

        setTextOrHide(ampHoursTextView, "%6.1f  Ah", aNotifyBB.getSolarTotCharge());
        // "%5d" needs an integer value, so formatting a floating-point energy here would throw
        // IllegalFormatConversionException.
        setTextOrHide(wattHoursTextView, "%5d    Wh", aNotifyBB.getSolarTotEnergy());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debug("BSClassicFragment", "onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
        FileLogger.debug("BSClassicFragment", "onCreateView()");

        View view = getView();

        if (view != null) {
            FileLogger.debug("BSClassicFragment", "onCreateView() - returning already existing View");
            return view;
        } else {
            return aInflater.inflate(ChartSettings.fragmentBsClassic, aContainer, false);
        }
    }

    @Override
    protected String getLogTag() {
        return "BSClassicFragment";
    }
}
