/*
 * Keeps a broadcast receiver registered between onStart and onStop and holds a device read from
 * the arguments. Subclasses supply the receiver through createReceiver, and the receiver supplies
 * its own intent filter.
 */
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

	protected abstract String getFragmentLogTag();
	
	public abstract CharSequence getTitle();

	@Override
	public void onResume() {
		FileLogger.debugFormat("BaseFragment|", "onResume() - ");
		super.onResume();
	}
	
	@Override
	public void onStart() {
		FileLogger.debugFormat("BaseFragment|" + this.getFragmentLogTag(), "onStart() - ");
		// A receiver is created and registered only when none exists. onStop unregisters it and clears
		// the field, so the next call creates a fresh one.
		if (this.receiver == null) {
			receiver = createReceiver();
			Context context = this.getContext();
			IntentFilter filter = this.receiver.createIntentFilter();
			// Only senders holding this app-scoped permission can deliver to the receiver, and the
			// null handler runs it on the main thread.
			context.registerReceiver(this.receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		FileLogger.debugFormat("BaseFragment|" + getFragmentLogTag(), "onStop() - ");
		if (receiver != null) {
			this.getContext().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FileLogger.debugFormat("BaseFragment|" + getFragmentLogTag(), "onCreate() - ");	
		
		Bundle arguments  = this.getArguments();
		// Arguments must be set before creation; the device is read under this key.
		this.device = arguments.getParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE");

		PreferenceManager.getDefaultSharedPreferences(getContext());
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called from onStart only while no receiver is registered.
	 */
	protected abstract ChartReceiver createReceiver();
}
