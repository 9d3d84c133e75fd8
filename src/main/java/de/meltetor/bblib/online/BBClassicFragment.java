/*
 * Renders one DeviceStatus snapshot onto the classic layout as formatted text for solar output,
 * battery voltage, current, charge and temperature, with min and max values where the layout has
 * them. onCreateView inflates the layout once, onStart then binds every TextView by id from the
 * hosting activity, and the inherited update path hands each new status to updateView. A capacity
 * breakdown section is shown only while the status carries both external and total battery charge.
 * That section reuses the day charge that updateView stores in ampHours earlier in the same pass.
 */
package de.meltetor.bblib.online;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.ChartSettings;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.DeviceStatus;

public class BBClassicFragment extends BaseOnlineFragment {

	private TextView current;
	private TextView minCurrent;
	private TextView maxCurrent;
	private TextView netCurrent;
	private TextView voltage;
	private TextView minVoltage;
	private TextView maxVoltage;
	private TextView capacity;
	private TextView minCapacity;
	private TextView maxCapacity;
	private TextView charge;
	private TextView remainingCapacity;
	private TextView peakCurrent;
	private TextView power;
	private TextView peakPower;
	private TextView temperature;
	private TextView minTemperature;
	private TextView maxTemperature;
	/**
	 * Day solar charge from the latest status, written early in each updateView and read later in
	 * the same call for the breakdown section, so it always matches the current update.
	 */
	private Double ampHours;
	private TextView capacityTag;
	private TextView energyTag;
	private TextView sectionTitle;
	private TextView sectionLabel;
	private TextView chargeCapacity;
	private TextView chargeCapacityLabel;
	private TextView dischargeCapacity;
	private TextView dischargeLabel;
	private TextView regenCapacity;
	private TextView regenLabel;
	private TextView totalCapacity;
	private TextView totalLabel;

	/**
	 * A null reading returns early, so the view keeps its previous text and colour instead of
	 * being cleared.
	 */
	private void updateNetCurrent(final Double aCurrent) {
		if (aCurrent == null) {
			return;
		}
		setTextOrHide(netCurrent, "%5.2f A ", aCurrent);
		// Zero counts as non-negative and is shown in dark green; only strictly negative currents
		// turn red.
		if (aCurrent < 0) {
			netCurrent.setTextColor(Color.RED);
		} else {
			netCurrent.setTextColor(Color.parseColor("#006400"));
		}
	}

	/**
	 * A missing current temperature shows the placeholder string, while a missing min or max is
	 * made INVISIBLE, which keeps its layout space so neighbouring views do not shift.
	 */
	private void updateTemperatures(final Double aCurrentTemperature, final Double aMinTemperature, final Double aMaxTemperature) {
		if (aCurrentTemperature == null) {
			temperature.setText(StringRes.stringNoValue);
		} else {
			setTextOrHide(temperature, "%3.1f ℃ ", aCurrentTemperature);
		}
		if (aMinTemperature == null) {
			minTemperature.setVisibility(View.INVISIBLE);
		} else {
			minTemperature.setVisibility(View.VISIBLE);
			String str = String.format(locale, "  %3.1f ℃  min", aMinTemperature);
			minTemperature.setText(str);
		}
		if (aMaxTemperature == null) {
			maxTemperature.setVisibility(View.INVISIBLE);
		} else {
			maxTemperature.setVisibility(View.VISIBLE);
			String str = String.format(locale, "  %3.1f ℃  max", aMaxTemperature);
			maxTemperature.setText(str);
		}
	}

	@Override
	public void onStart() {
		FileLogger.debugFormat("BBClassicFragment", "onStart() - ");
		// Views are looked up in the activity's hierarchy rather than the fragment's own view, so
		// the inflated layout must already be part of the activity's window; all fields are
		// assigned before the base onStart runs.
		current = getActivity().findViewById(ViewIds.solarCurrent);
		power = getActivity().findViewById(ViewIds.solarPower);
		voltage = getActivity().findViewById(ViewIds.batteryVoltage);
		charge = getActivity().findViewById(ViewIds.batterySoc);
		minVoltage = getActivity().findViewById(ViewIds.batteryMinVoltage);
		maxVoltage = getActivity().findViewById(ViewIds.batteryMaxVoltage);
		netCurrent = getActivity().findViewById(ViewIds.batteryCurrent);
		minCurrent = getActivity().findViewById(ViewIds.batteryMinCurrent);
		maxCurrent = getActivity().findViewById(ViewIds.batteryMaxCurrent);
		capacity = getActivity().findViewById(ViewIds.batteryCharge);
		minCapacity = getActivity().findViewById(ViewIds.batteryMinCharge);
		maxCapacity = getActivity().findViewById(ViewIds.batteryMaxCharge);
		peakCurrent = getActivity().findViewById(ViewIds.solarMaxCurrent);
		peakPower = getActivity().findViewById(ViewIds.solarMaxPower);
		temperature = getActivity().findViewById(ViewIds.temperature);
		minTemperature = getActivity().findViewById(ViewIds.minTemperature);
		maxTemperature = getActivity().findViewById(ViewIds.maxTemperature);
		capacityTag = getActivity().findViewById(ViewIds.solarDayCharge);
		energyTag = getActivity().findViewById(ViewIds.solarDayEnergy);
		sectionTitle = getActivity().findViewById(ViewIds.sectionTitle);
		sectionLabel = getActivity().findViewById(ViewIds.sectionLabel);
		chargeCapacity = getActivity().findViewById(ViewIds.chargeCapacity);
		chargeCapacityLabel = getActivity().findViewById(ViewIds.chargeCapacityLabel);
		dischargeCapacity = getActivity().findViewById(ViewIds.dischargeCapacity);
		dischargeLabel = getActivity().findViewById(ViewIds.dischargeLabel);
		regenCapacity = getActivity().findViewById(ViewIds.regenCapacity);
		regenLabel = getActivity().findViewById(ViewIds.regenLabel);
		totalCapacity = getActivity().findViewById(ViewIds.totalCapacity);
		totalLabel = getActivity().findViewById(ViewIds.totalLabel);
		remainingCapacity = getActivity().findViewById(ViewIds.remainingCapacity);
		super.onStart();
		FileLogger.debugFormat("BBClassicFragment", "onStart() - finished");
	}

	/**
	 * Applies one visibility to every view of the capacity breakdown so the title, values and
	 * labels always appear or vanish together.
	 */
	private void setSectionVisibility(final int aVisibility) {
		sectionTitle.setVisibility(aVisibility);
		sectionLabel.setVisibility(aVisibility);
		chargeCapacity.setVisibility(aVisibility);
		chargeCapacityLabel.setVisibility(aVisibility);
		dischargeCapacity.setVisibility(aVisibility);
		dischargeLabel.setVisibility(aVisibility);
		regenCapacity.setVisibility(aVisibility);
		regenLabel.setVisibility(aVisibility);
		totalCapacity.setVisibility(aVisibility);
		totalLabel.setVisibility(aVisibility);
		remainingCapacity.setVisibility(aVisibility);
	}

	@Override
	protected void updateView(final DeviceStatus aNotifyData) {
		setTextOrHide(current, "%5.2f A ", aNotifyData.getSolarActCurrent());
		setTextOrHide(power, "%6.2f W ", aNotifyData.getSolarActPower());
		setTextOrHide(voltage, "%4.2f V ", aNotifyData.getBatteryActVoltage());
		// Kept in ampHours so the breakdown below prints the same value as the day charge shown
		// here.
		final Double totCharge = aNotifyData.getSolarTotCharge();
		this.ampHours = totCharge;
		setTextOrHide(capacityTag, " %5.2f Ah Tag", totCharge);
		setTextOrHide(energyTag, " %5d    Wh Tag", aNotifyData.getSolarTotEnergy());
		setTextOrHide(charge, "%4.1f  %% ", aNotifyData.getBatteryActSoc());
		setTextOrHide(minVoltage, "  %4.2f V  min", aNotifyData.getBatteryMinVoltage());
		setTextOrHide(maxVoltage, "  %4.2f V  max", aNotifyData.getBatteryMaxVoltage());

		updateNetCurrent(aNotifyData.getBatteryActCurrent());
		setTextOrHide(minCurrent, " %5.1f  A  min", aNotifyData.getBatteryMinCurrent());
		setTextOrHide(maxCurrent, " %5.1f  A  max", aNotifyData.getBatteryMaxCurrent());
		setTextOrHide(capacity, "%6.2f Ah", aNotifyData.getBatteryActCharge());
		setTextOrHide(minCapacity, "%6.1f  Ah min", aNotifyData.getBatteryMinCharge());
		setTextOrHide(maxCapacity, "%6.1f  Ah max", aNotifyData.getBatteryMaxCharge());
		setTextOrHide(peakCurrent, " %5.2f A  max", aNotifyData.getSolarMaxCurrent());
		setTextOrHide(peakPower, "%4d    W  max", aNotifyData.getSolarMaxPower());
		updateTemperatures(aNotifyData.getActTemperature(), aNotifyData.getMinTemperature(), aNotifyData.getMaxTemperature());
		final Double extCharge = aNotifyData.getBatteryTotExtCharge();
		final Double tot = aNotifyData.getBatteryTotCharge();
		// The section needs both totals; if either is missing the whole section is hidden rather
		// than shown half filled.
		if (extCharge != null && tot != null) {
			// sectionTitle stands in for the whole group, so the eleven views are only touched
			// when the visibility actually changes.
			if (sectionTitle.getVisibility() != View.VISIBLE) {
				setSectionVisibility(View.VISIBLE);
			}
			setTextOrHide(chargeCapacity, "%7.2f Ah", this.ampHours);
			setTextOrHide(dischargeCapacity, "%7.2f Ah", extCharge);
			final Double aTotDisCharge = aNotifyData.getBatteryTotDisCharge();
			if (aTotDisCharge != null) {
				// The sign is flipped for display, e.g. a total discharge of -3.50 is shown as "
				// 3.50 Ah".
				setTextOrHide(regenCapacity, "%7.2f Ah", -aTotDisCharge);
			}
			String str = String.format(locale, "%7.2f Ah", tot);
			SpannableString spanStr = new SpannableString(str);
			// The format always ends in " Ah", so stopping three characters short underlines only
			// the padded number and leaves the unit plain.
			spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length() - 3, 0);
			totalCapacity.setText(spanStr);
			// Skipped when either operand is null, leaving the previous remaining value on screen.
			if (this.ampHours != null && aTotDisCharge != null) {
				// Example: ampHours 10.0, extCharge 2.0, aTotDisCharge -3.0 and tot 8.0 give 10 +
				// 2 - 3 - 8 = 1.0, and max(-3.0, 1.0) shows "   1.00 Ah"; the result never falls
				// below the discharge total.
				final Double aInferredRegen = Math.max(aTotDisCharge, this.ampHours.floatValue() + extCharge + aTotDisCharge - tot);
				str = String.format(locale, "%7.2f Ah", aInferredRegen);
				remainingCapacity.setText(str);
			}
		} else {
			if (sectionTitle.getVisibility() != View.GONE) {
				setSectionVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getLogTag() {
		return "BBClassicFragment";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		FileLogger.debugFormat("BBClassicFragment", "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater aLayoutInflater, final ViewGroup aViewGroup, final Bundle savedInstanceState) {
		FileLogger.debugFormat("BBClassicFragment", "onCreateView()");
		// An existing fragment view is reused instead of inflating a second copy; otherwise the
		// layout is inflated without attaching, because the framework adds the returned view to
		// the container itself.
		View fragmentView = getView();
		if (fragmentView != null) {
			FileLogger.debugFormat("BBClassicFragment", "onCreateView() - returning already existing View");
			return fragmentView;
		}
		final View aView = aLayoutInflater.inflate(ChartSettings.layoutClassic, aViewGroup, false);
		return aView;
	}

}
