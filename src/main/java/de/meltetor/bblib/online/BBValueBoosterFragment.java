/*
 * Displays booster output current, input voltage, total charge and temperature on the booster
 * layout, plus eight coloured indicators driven by the bits of the booster status value. onCreate
 * resolves the colours, onCreateView inflates the layout, and findViews binds the views from the
 * activity once the layout is attached. findViews then paints all indicators inactive and,
 * depending on an application flag, wires tap actions. updateView retries the lookup until it
 * succeeds and skips the update while the views are still unbound. The click listeners read the
 * inherited notifyData at tap time, and onDestroy unregisters the fragment from the shared
 * preferences before the base teardown.
 */
package de.meltetor.bblib.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.base.BaseApplication;
import app.base.ChartSettings;
import app.base.ColorResIds;
import app.base.ResDimenIds;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.ByteReader;
import app.solar.DeviceStatus;
import app.lorretec.online.TtsClickListener;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

public class BBValueBoosterFragment extends BaseOnlineFragment {

	/**
	 * Toasts the recorded min and max temperature; it returns with a log line when no status
	 * exists yet or either value is null, so no half-filled message is shown.
	 */
	private class TemperatureClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (notifyData == null) {
				FileLogger.debugFormat("BBValueBoosterFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB is null");
				return;
			}

			Double minTemperature = notifyData.getMinTemperature();

			if (minTemperature == null) {
				FileLogger.debugFormat("BBValueBoosterFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMinTemperatureC() is null");
				return;
			}

			Double maxTemperature = notifyData.getMaxTemperature();

			if (maxTemperature == null) {
				FileLogger.debugFormat("BBValueBoosterFragment", "OnTemperatureActCurrentClickListener.onClick() - aNotifyBB.getMaxTemperatureC() is null");
				return;
			}

			// "% 4.2f" puts a blank before positive numbers so they line up with negative ones;
			// title, min and max each take one line.
			final String temperatureToast = String.format("%s%n% 4.2f ℃ %s%n% 4.2f ℃ %s", getString(StringRes.temperatureTitle), notifyData.getMinTemperature(), getString(StringRes.minLabel), notifyData.getMaxTemperature(), getString(StringRes.maxLabel));
			FileLogger.verbose("BBValueBoosterFragment", String.format("OnTemperatureActCurrentClickListener.onClick() - showing toast: %s", temperatureToast));
			Toast.makeText(getContext(), temperatureToast, Toast.LENGTH_LONG).show();
		}

	}

	private TextView outCurrentView;
	private TextView outCurrentLabel;
	private TextView inpVoltageView;
	private TextView inpVoltageLabel;
	private TextView capacityView;
	private TextView temperature;
	private TextView temperatureAction;
	private ImageView infoIcon;

	private TextView boosterStatus1;
	private TextView boosterStatus2;
	private TextView boosterStatus3;
	private TextView boosterStatus4;
	private TextView boosterStatus5;
	private TextView boosterStatus6;
	private TextView boosterStatus7;
	private TextView boosterStatus8;
	private View boosterStatusPanel;

	private void registerClickListeners() {
		// Speaks the output current with its title and unit, and stays silent while there is no
		// status or no current value.
		infoIcon.setOnClickListener(new TtsClickListener(getActivity()) {

			@Override
			protected void performAction() {
				if (notifyData == null || notifyData.getBoosterOutCurrent() == null) {
					return;
				}
				speak("%s %5.1f %s", getString(StringRes.currentTitle), notifyData.getBoosterOutCurrent(), getString(StringRes.currentUnit));

			}

		});

		// A single listener instance is attached to the temperature value and its action view, so
		// both taps show the same toast.
		TemperatureClickListener temperatureClick = new TemperatureClickListener();
		temperature.setOnClickListener(temperatureClick);
		temperatureAction.setOnClickListener(temperatureClick);

	}

	/**
	 * A null reading shows the placeholder string rather than leaving the old value.
	 */
	private void updateTemperature(final Double aCurrentTemperature) {
		if (aCurrentTemperature == null) {
			temperature.setText(StringRes.stringNoValue);
		} else {
			setTextOrHide(temperature, "%3.1f ℃ ", aCurrentTemperature);
		}
	}

	/**
	 * Builds a fresh drawable on every call so each indicator gets its own fill; the fill comes
	 * from the colour resource id passed in, while the 1-pixel outline uses the resolved
	 * borderColor.
	 */
	private void styleStatusView(final View aView, final int aColorId) {
		// corner family 0: rounded corners
		ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
				.toBuilder()
				.setAllCorners(0, getActivity().getResources().getDimension(ResDimenIds.statusCornerRadius))
				.build();
		MaterialShapeDrawable aDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
		aDrawable.setFillColor(ContextCompat.getColorStateList(getActivity(), aColorId));
		aDrawable.setStroke(1F, borderColor);
		ViewCompat.setBackground(aView, aDrawable);
	}

	/**
	 * Colour resource id that updateBoosterStatus uses for every indicator whose bit is clear.
	 */
	private int inactiveColor;
	/**
	 * Resolved colour value, not a resource id, used for the indicator outline.
	 */
	private int borderColor;

	@Override
	public void onStart() {
		FileLogger.debugFormat("BBValueBoosterFragment", "onStart() - ");
		findViews();
		if (!viewsPresent) {
			FileLogger.debugFormat(getLogTag(), "onStart() - views not present");
		}
		super.onStart();
		FileLogger.debugFormat("BBValueBoosterFragment", "onStart() - finished");
	}

	@Override
	protected void updateView(final DeviceStatus aNotifyData) {
		if (!viewsPresent) {
			findViews();
		}
		// the views may not have been found yet
		if (outCurrentView == null) {
			FileLogger.debugFormat("BBValueBoosterFragment", "updateView() - onStart() not yet executed. Doing nothing");
			return;
		}
		setPairTextOrHide("%4.2f", outCurrentView, outCurrentLabel, aNotifyData.getBoosterOutCurrent());
		setPairTextOrHide("%4.2f", inpVoltageView, inpVoltageLabel, aNotifyData.getBoosterInpVoltage());

		setTextOrHide(capacityView, "%5.2f Ah", aNotifyData.getBoosterTotCharge());

		// A null status leaves the indicators as last painted; see updateBoosterStatus.
		updateBoosterStatus(aNotifyData.getBoosterStatus());

		updateTemperature(aNotifyData.getActTemperature());
	}

	@Override
	protected String getLogTag() {
		return "BBValueBoosterFragment";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		FileLogger.debugFormat("BBValueBoosterFragment", "onCreate()");
		super.onCreate(savedInstanceState);

		// Kept as a resource id because styleStatusView resolves it. The border is resolved to a
		// colour value because setStroke takes one. Both must be set before findViews() styles
		// the indicators.
		inactiveColor = ColorResIds.colorInactive;
		borderColor = ResourcesCompat.getColor(getActivity().getResources(), ColorResIds.colorBorder, null);

		FileLogger.debugFormat("BBValueBoosterFragment", "onCreate() - finished");
	}

	@Override
	public View onCreateView(final LayoutInflater aLayoutInflater, final ViewGroup aViewGroup, final Bundle savedInstanceState) {
		FileLogger.debugFormat("BBValueBoosterFragment", "onCreateView()");
		View fragmentView = getView();
		if (fragmentView != null) {
			FileLogger.debugFormat("BBValueBoosterFragment", "onCreateView() - returning already existing View");
			return fragmentView;
		}
		// Reuses an existing view if present; otherwise inflates without attaching, because the
		// framework adds the returned view to the container.
		final View aView = aLayoutInflater.inflate(ChartSettings.layoutBooster, aViewGroup, false);

		FileLogger.debugFormat("BBValueBoosterFragment", "onCreateView() - finished");
		return aView;
	}

	protected synchronized void findViews() {
		FileLogger.debugFormat("BBValueBoosterFragment", "findViews() - ");
		// guard to ensure the view elements are only searched and referenced
		// once.
		if (viewsPresent) {
			return;
		}
		outCurrentView = getActivity().findViewById(ViewIds.boosterOutCurrent);
		outCurrentLabel = getActivity().findViewById(ViewIds.boosterOutCurrentLabel);
		inpVoltageView = getActivity().findViewById(ViewIds.boosterInpVoltage);
		inpVoltageLabel = getActivity().findViewById(ViewIds.boosterInpVoltageLabel);

		capacityView = getActivity().findViewById(ViewIds.boosterTotCharge);

		temperature = getActivity().findViewById(ViewIds.boosterTemperature);
		temperatureAction = getActivity().findViewById(ViewIds.boosterTemperatureAction);

		boosterStatusPanel = getActivity().findViewById(ViewIds.boosterStatusPanel);
		boosterStatus1 = getActivity().findViewById(ViewIds.boosterStatus1);
		boosterStatus2 = getActivity().findViewById(ViewIds.boosterStatus2);
		boosterStatus3 = getActivity().findViewById(ViewIds.boosterStatus3);
		boosterStatus4 = getActivity().findViewById(ViewIds.boosterStatus4);
		boosterStatus5 = getActivity().findViewById(ViewIds.boosterStatus5);
		boosterStatus6 = getActivity().findViewById(ViewIds.boosterStatus6);
		boosterStatus7 = getActivity().findViewById(ViewIds.boosterStatus7);
		boosterStatus8 = getActivity().findViewById(ViewIds.boosterStatus8);

		infoIcon = getActivity().findViewById(ViewIds.boosterInfoIcon);

		// infoIcon is the marker that the layout is attached; until it is found the flag stays
		// false, and both onStart and updateView retry the lookup.
		if (infoIcon != null) {
			viewsPresent = true;
			// Painting with 0 reveals the panel with all eight indicators in the inactive colour
			// before any real status arrives.
			updateBoosterStatus(0);
			FileLogger.debugFormat("BBValueBoosterFragment", String.format("onStart() - model=%s", device.getModel()));
			// Tap actions are wired only when the application reports the flag checked here;
			// otherwise the icon and temperature views get no listeners.
			if (((BaseApplication) getActivity().getApplication()).isLorreTecApp()) {
				registerClickListeners();
			}
		}

	}

	/**
	 * Indicator n shows bit n-1 of aState: a set bit takes one of four status colours, which
	 * repeat for bits 4 to 7, and a clear bit takes inactiveColor. Example: aState 5 (binary 101)
	 * colours indicators 1 and 3 with status colours A and C and paints the other six inactive. A
	 * null state returns before touching the panel, so the last drawn state stays.
	 */
	protected void updateBoosterStatus(final Integer aState) {
		FileLogger.verbose(getLogTag(), String.format("setBoosterStatus() - status=%s", aState));
		if (aState == null) {
			return;
		}
		boosterStatusPanel.setVisibility(View.VISIBLE);
		styleStatusView(boosterStatus1, ByteReader.isBitSet(aState, 0) ? ColorResIds.colorStatusA : inactiveColor);
		styleStatusView(boosterStatus2, ByteReader.isBitSet(aState, 1) ? ColorResIds.colorStatusB : inactiveColor);
		styleStatusView(boosterStatus3, ByteReader.isBitSet(aState, 2) ? ColorResIds.colorStatusC : inactiveColor);
		styleStatusView(boosterStatus4, ByteReader.isBitSet(aState, 3) ? ColorResIds.colorStatusD : inactiveColor);
		styleStatusView(boosterStatus5, ByteReader.isBitSet(aState, 4) ? ColorResIds.colorStatusA : inactiveColor);
		styleStatusView(boosterStatus6, ByteReader.isBitSet(aState, 5) ? ColorResIds.colorStatusB : inactiveColor);
		styleStatusView(boosterStatus7, ByteReader.isBitSet(aState, 6) ? ColorResIds.colorStatusC : inactiveColor);
		styleStatusView(boosterStatus8, ByteReader.isBitSet(aState, 7) ? ColorResIds.colorStatusD : inactiveColor);
	}

	@Override
	public void onDestroy() {
		FileLogger.debugFormat("BBValueBoosterFragment", "onDestroy() - ");
		// Removes this fragment as a shared-preference listener so the preferences object stops
		// calling it once the fragment is destroyed.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

}
