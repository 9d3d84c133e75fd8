package de.meltetor.bblib.charts;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.base.BleDevice;
import app.logging.FileLogger;

public abstract class BaseFragment extends Fragment {
	
	protected BleDevice device;

	protected ChartReceiver receiver;

	protected abstract String getLogTag();
	
	public abstract CharSequence getTitle();

	@Override
	public void P0() {
		FileLogger.debugFormat("BaseFragment|", "onResume() - ");
		super.P0();
	}
	
	@Override
	public void R0() {
		FileLogger.debugFormat("BaseFragment|" + this.getLogTag(), "onStart() - ");
		// A receiver is created and registered only when none exists. S0 unregisters it and clears
		// the field, so the next call creates a fresh one.
		if (this.receiver == null) {
			receiver = createReceiver();
			Context context = this.w();
			IntentFilter filter = this.receiver.createIntentFilter();
			context.registerReceiver(this.receiver, filter);
		}
		super.R0();
	}
	
	@Override
	public void S0() {
		FileLogger.debugFormat("BaseFragment|" + getLogTag(), "onStop() - ");
		if (receiver != null) {
			this.w().unregisterReceiver(receiver);
			receiver = null;
		}
		super.S0();
	}

	@Override
	public void u0(Bundle savedInstanceState) {
		FileLogger.debugFormat("BaseFragment|" + getLogTag(), "onCreate() - ");	
		
		// The bundle must be non-null. device stays null when the key is absent.
		Bundle intent  = this.u();
		this.device = intent.getParcelable("de.example.bblib.online.BaseOnlineActivity.DEVICE");

		PreferenceManager.getDefaultSharedPreferences(w());
		
		super.u0(savedInstanceState);
	}

	protected abstract ChartReceiver createReceiver();
}
