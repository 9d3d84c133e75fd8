package de.meltetor.bblib.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.ViewIds;

import app.logging.FileLogger;

import app.solar.DeviceStatus;
import app.solar.Smoother;

import java.util.Locale;

/**
 * Base fragment that receives the device notify broadcasts and shows the received data.
 */
public abstract class BaseOnlineFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {


    protected DeviceStatus notifyData;

    /**
     * dataSmoother is the smoother for the notifyData.
     */
    private Smoother dataSmoother;

    private boolean smoothValues;

    protected boolean viewsPresent;

    protected SharedPreferences preferences;

    protected BleDevice device;

    protected BroadcastReceiver notifyReceiver;

    protected Locale locale;



    protected abstract String getLogTag();
    protected abstract void updateView(DeviceStatus inpNotifyBB);


    /**
     * Null values hide the view with INVISIBLE, which keeps its layout space. Visibility is only
     * set when it differs from the current state.
     */
    protected static void setTextOrHide(TextView inpTextView, String inpFormat, Object inpValue) {
        if (inpTextView == null) {
            return;
        }
        if (inpValue == null) {
            if (inpTextView.getVisibility() != View.INVISIBLE) {
                inpTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (inpTextView.getVisibility() != View.VISIBLE) {
                inpTextView.setVisibility(View.VISIBLE);
            }
            inpTextView.setText(String.format(inpFormat, inpValue));
        }
    }


    @Override
    public void onViewStateRestored(Bundle inpSavedInstanceState) {
        // Keeps the current notifyData when the bundle holds no saved value. The key must match
        // the one used in onSaveInstanceState.
        if (inpSavedInstanceState != null) {
            DeviceStatus savedNotifyBB = (DeviceStatus) inpSavedInstanceState.getSerializable("NotifyBB");
            if (savedNotifyBB != null) {
                notifyData = savedNotifyBB;
            }
        } else {
            FileLogger.debugFormat("OnlineFragment|" + getLogTag(),
                    "onViewStateRestored() - inpSavedInstanceState == null");
        }
        FileLogger.debugFormat("OnlineFragment|" + getLogTag(),
                String.format("onViewStateRestored() - NotifyBB=%s",
                        notifyData));
        super.onViewStateRestored(inpSavedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (notifyData != null) {
            // Saved only when present, so onViewStateRestored may find nothing under the key.
            outState.putSerializable("NotifyBB", notifyData);
        }
        super.onSaveInstanceState(outState);
    }


    public BleDevice getDevice() {
        return device;
    }


    @Override
    public void onStart() {

        FileLogger.debugFormat("OnlineFragment|" + getLogTag(), "onStart()");

        super.onStart();

        TextView versionTextView = getActivity().findViewById(ViewIds.versionText);
        if (versionTextView != null) {
            try {
                String myVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                if (((BaseApplication) getActivity().getApplication()).isLorreTecApp()) {
                    // The "+" prefix marks the LorreTec app build in the version text.
                    myVersionName = "+" + myVersionName;
                }
                versionTextView.setText(myVersionName + " ");
            } catch (PackageManager.NameNotFoundException e) {
                versionTextView.setVisibility(View.GONE);
            }
        }

        // Registered only when absent. onStop clears the field so that the next onStart registers again.
        if (notifyReceiver == null) {
            final IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE");
            notifyReceiver = new NotifyAvailableReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this
                // app.
                getActivity().registerReceiver(notifyReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 a signature permission that only this app holds does the same.
                getActivity().registerReceiver(notifyReceiver, myIntentFilter,
                        getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        locale = Locale.getDefault();

        // Redraws the last known data right away instead of waiting for the next broadcast.
        if (notifyData != null) {
            FileLogger.debugFormat("OnlineFragment|" + getLogTag(),
                    "onStart() - aNotifyBB != null, calling updateView");
            if (smoothValues) {
                updateView(dataSmoother.smooth(notifyData));
            } else {
                updateView(notifyData);
            }
        }

    }


    @Override
    public void onStop() {
        FileLogger.debugFormat("OnlineFragment|", "onStop() - ");
        // Expects the receiver that onStart registered. Unregistering one that is not registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(notifyReceiver);
        notifyReceiver = null;
        super.onStop();
    }


    /**
     * Update the view after receiving new monitoring data.
     *
     * @param inpNotifyBB New monitoring data.
     */
    protected void processData(DeviceStatus inpNotifyBB) {

        // The guard avoids building the format string when verbose logging is off.
        if (FileLogger.isVerboseEnabled()) {
            FileLogger.verbose("OnlineFragment|" + getLogTag(),
                    String.format("processData() - inpNotifyBB=%s", inpNotifyBB));
        }

        if (inpNotifyBB == null) {
            return;
        }

        // The unsmoothed data is kept, and smoothing is only applied to what is displayed.
        notifyData = inpNotifyBB;

        if (smoothValues) {
            updateView(dataSmoother.smooth(inpNotifyBB));
        } else {
            updateView(inpNotifyBB);
        }

    }


    protected void setPairTextOrHide(String inpFormat, TextView textTextView, TextView unitTextView, Number inpValue) {
        if (textTextView == null) {
            return;
        }
        // The unit view only changes together with the text view. It must be non-null whenever the
        // text view's visibility changes.
        if (inpValue == null) {
            if (textTextView.getVisibility() != View.INVISIBLE) {
                textTextView.setVisibility(View.INVISIBLE);
                unitTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (textTextView.getVisibility() != View.VISIBLE) {
                textTextView.setVisibility(View.VISIBLE);
                unitTextView.setVisibility(View.VISIBLE);
            }
            textTextView.setText(String.format(inpFormat, inpValue));
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences inSharedPreferences, String inKey) {
        if (inKey.equals("pref_key_smoothValues")) {
            // The default true must match the one used in onCreate.
            smoothValues = preferences.getBoolean("pref_key_smoothValues", true);
        }
    }


    @Override
    public void onCreate(Bundle inpSavedInstanceState) {

        Bundle myBundle = this.getArguments();
        // The device comes from the fragment arguments and is used for per-device preference keys.
        device = myBundle.getParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE");

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
        smoothValues = preferences.getBoolean("pref_key_smoothValues", true);

        // Created here, before onStart or any broadcast can call smooth().
        dataSmoother = new Smoother();

        super.onCreate(inpSavedInstanceState);
    }


//****************************************************************************************************************

    /**
     * Wrapper class for the notify events to allow to switch to the UI thread with runOnUiThread().
     */
    private final class NotifyAvailableReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // A missing extra arrives as null, and processData ignores it.
                    if ("com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE".equals(intent.getAction())) {
                        DeviceStatus notifyData = (DeviceStatus) intent.getSerializableExtra("com.example.bblib.BleServiceHelper.EXTRA_DATA");
                        processData(notifyData);
                    }
                }
            };

            getActivity().runOnUiThread(r);
        }

    } // end NotifyAvailableReceiver


}
