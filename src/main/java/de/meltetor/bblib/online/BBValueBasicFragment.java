/*
 * Shows the booster input voltage and current temperature on the basic layout and adds two tap
 * actions: one speaks the voltage and one toasts the recorded min and max temperature. Views are
 * resolved lazily through findViews, which onStart and updateView both call until the viewsPresent
 * flag is set, and the listeners are wired once at that moment. Both listeners read the inherited
 * notifyData when tapped, so they report the latest status rather than the one current at
 * registration.
 */
package de.meltetor.bblib.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.ChartSettings;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.DeviceStatus;
import app.lorretec.online.TtsClickListener;

public class BBValueBasicFragment extends BaseOnlineFragment {

	/**
	 * Shows the min and max temperature as a long toast; it bails out with a log line when no
	 * status has arrived yet or either extreme is missing, so the toast never shows a partial
	 * pair.
	 */
	private class TemperatureClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (notifyData == null) {
				FileLogger.debugFormat("BBValueBasicFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB is null");
				return;
			}

			Double minTemperature = notifyData.getMinTemperature();

			if (minTemperature == null) {
				FileLogger.debugFormat("BBValueBasicFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMinTemperatureC() is null");
				return;
			}

			Double maxTemperature = notifyData.getMaxTemperature();

			if (maxTemperature == null) {
				FileLogger.debugFormat("BBValueBasicFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMaxTemperatureC() is null");
				return;
			}

			// The space flag in "% 4.2f" puts a blank before positive values so they line up with
			// negative ones; the title and each value go on separate lines.
			final String temperatureToast = String.format("%s%n% 4.2f ℃ %s%n% 4.2f ℃ %s", getString(StringRes.temperatureTitle), notifyData.getMinTemperature(), getString(StringRes.minLabel), notifyData.getMaxTemperature(), getString(StringRes.maxLabel));
			FileLogger.verbose("BBValueBasicFragment", String.format("OnTemperatureActCurrentClickListener.onClick() - showing toast: %s", temperatureToast));
			Toast.makeText(getContext(), temperatureToast, Toast.LENGTH_LONG).show();
		}

	}

	private TextView inpVoltageView;
	private TextView inpVoltageLabel;
	private TextView temperature;
	private TextView temperatureAction;
	private ImageView infoIcon;

	/**
	 * A null reading shows the placeholder string instead of leaving stale text.
	 */
	private void updateTemperature(final Double aCurrentTemperature) {
		if (aCurrentTemperature == null) {
			temperature.setText(StringRes.stringNoValue);
		} else {
			setTextOrHide(temperature, "%3.1f ℃ ", aCurrentTemperature);
		}
	}

	@Override
	public void onStart() {
		FileLogger.debugFormat("BBValueBasicFragment", "onStart() - ");
		findViews();
		if (!viewsPresent) {
			FileLogger.debugFormat(getLogTag(), "onStart() - views not present");
		}
		super.onStart();
		FileLogger.debugFormat("BBValueBasicFragment", "onStart() - finished");
	}

	@Override
	protected void updateView(final DeviceStatus aNotifyData) {
		// Covers an update arriving before onStart could find the views; once they are bound,
		// findViews returns at once.
		if (!viewsPresent) {
			findViews();
		}
		setPairTextOrHide("%4.2f", inpVoltageView, inpVoltageLabel, aNotifyData.getBoosterInpVoltage());

		updateTemperature(aNotifyData.getActTemperature());
	}

	@Override
	protected String getLogTag() {
		return "BBValueBasicFragment";
	}

	@Override
	public View onCreateView(final LayoutInflater aLayoutInflater, final ViewGroup aViewGroup, final Bundle savedInstanceState) {
		FileLogger.debugFormat("BBValueBasicFragment", "onCreateView()");
		View fragmentView = getView();
		if (fragmentView != null) {
			FileLogger.debugFormat("BBValueBasicFragment", "onCreateView() - returning already existing View");
			return fragmentView;
		}
		final View aView = aLayoutInflater.inflate(ChartSettings.layoutBasic, aViewGroup, false);
		FileLogger.debugFormat("BBValueBasicFragment", "onCreateView() - finished");
		return aView;
	}

	protected synchronized void findViews() {
		FileLogger.debugFormat("BBValueBasicFragment", "findViews() - ");
		// guard to ensure the view elements are only searched and referenced
		// once.
		if (viewsPresent) {
			return;
		}
		inpVoltageView = getActivity().findViewById(ViewIds.boosterInpVoltage);
		inpVoltageLabel = getActivity().findViewById(ViewIds.boosterInpVoltageLabel);

		temperature = getActivity().findViewById(ViewIds.temperature);
		temperatureAction = getActivity().findViewById(ViewIds.temperatureAction);
		infoIcon = getActivity().findViewById(ViewIds.voltageInfoIcon);

		// The info icon serves as the marker that the layout is attached; while it is missing the
		// flag stays false and the lookup is retried on the next call.
		if (infoIcon != null) {
			viewsPresent = true;
			registerClickListeners();
		}
	}

	protected void registerClickListeners() {
		infoIcon.setOnClickListener(new TtsClickListener(getContext()) {

			@Override
			protected void performAction() {
				// Nothing is spoken until a status with an input voltage exists.
				if (notifyData == null || notifyData.getBoosterInpVoltage() == null) {
					return;
				}
				speak("%s %5.1f %s", getString(StringRes.voltageTitle), notifyData.getBoosterInpVoltage(), getString(StringRes.voltageUnit));

			}

		});

		// One listener instance serves both the temperature value and its action view, so tapping
		// either shows the same toast.
		TemperatureClickListener temperatureClick = new TemperatureClickListener();
		temperature.setOnClickListener(temperatureClick);
		temperatureAction.setOnClickListener(temperatureClick);

	}

}
