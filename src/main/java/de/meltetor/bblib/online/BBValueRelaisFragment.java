/*
 * Shows a battery device's relay state and tints each measurement tile according to a matching
 * flag in the relay status. findViews looks up the views through the activity and marks them
 * present only once the status image is found; updateView retries the lookup until it succeeds.
 * Each update writes SoC, voltages, temperature, solar current and clock time, then passes the
 * relay status to updateRelaisStatus. That method switches the icon and text and rebuilds every
 * tile background from colors set in onCreate.
 */
package de.meltetor.bblib.online;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.base.BaseApplication;
import app.base.ColorResIds;
import base.DimenIds;
import base.DrawableIds;
import base.LayoutIds;
import app.base.ViewIds;
import app.logging.FileLogger;
import app.solar.DeviceStatus;
import app.solar.RelayStatus;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import androidx.core.content.res.ResourcesCompat;

import java.util.Date;

public class BBValueRelaisFragment extends BaseOnlineFragment
{
    private TextView statusTextView;
    private TextView socView;
    private TextView voltageView;
    private TextView auxVoltageView;
    private TextView temperatureView;
    private TextView currentView;
    private TextView timeView;
    private ImageView statusImageView;

    private int defaultColor;
    private int strokeColor;

    /**
     * Reuses an existing view instead of inflating a second copy of the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FileLogger.debugFormat("BBValueRelaisFragment", "onCreateView()");
        View v = getView();
        if (v != null)
        {
            FileLogger.debugFormat("BBValueRelaisFragment", "onCreateView() - returning already existing View");
            return v;
        }

        View rootView = inflater.inflate(LayoutIds.fragmentBbValueRelais, container, false);

        FileLogger.debugFormat("BBValueRelaisFragment", "onCreateView() - finished");

        return rootView;
    }

    @Override
    public void onStart()
    {
        FileLogger.debugFormat("BBValueRelaisFragment", "onStart() - ");

        findViews();

        if (!viewsPresent)
        {
            FileLogger.debugFormat(getLogTag(), "onStart() - views not present");
        }

        super.onStart();

        FileLogger.debugFormat("BBValueRelaisFragment", "onStart() - finished");
    }

    /**
     * Removes this fragment as a shared-preferences listener before the superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        FileLogger.debugFormat("BBValueRelaisFragment", "onDestroy() - ");
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    /**
     * It is synchronized and returns at once while viewsPresent is set, so calls from onStart and
     * updateView do not repeat the lookups, default status or listener setup. Only statusImageView
     * decides success, so the text views may still be null.
     */
    protected synchronized void findViews()
    {
        FileLogger.debugFormat("BBValueRelaisFragment", "findViews() - ");

        if (viewsPresent)
        {
            return;
        }
        statusTextView = getActivity().findViewById(ViewIds.relaisStatusText);
        socView = getActivity().findViewById(ViewIds.relaisSoc);
        voltageView = getActivity().findViewById(ViewIds.relaisVoltage);
        auxVoltageView = getActivity().findViewById(ViewIds.relaisAuxVoltage);
        temperatureView = getActivity().findViewById(ViewIds.relaisTemperature);
        currentView = getActivity().findViewById(ViewIds.relaisCurrent);
        timeView = getActivity().findViewById(ViewIds.relaisTime);
        statusImageView = getActivity().findViewById(ViewIds.relaisStatusImage);

        if (statusImageView != null)
        {
            viewsPresent = true;
        }
        else
        {
            return;
        }
        
        // Show a default relay status until real data arrives
        updateRelaisStatus( new RelayStatus(0) );

        FileLogger.debugFormat("BBValueRelaisFragment", String.format("onStart() - model=%s", device.getModel()));

        if (((BaseApplication) getActivity().getApplication()).isLorreTecApp())
        {
            setupClickListeners();
        }
    }

    private void setupClickListeners()
    {
    }

    /**
     * The time tile shows the phone's current clock, not a time from the device: %tR gives 24-hour
     * hours and minutes, for example "14:05 h". The auxiliary tile shows the booster input
     * voltage, and the current tile shows the solar current.
     */
    @Override
    protected void updateView(DeviceStatus aDeviceStatus)
    {
        if (!viewsPresent)
        {
            findViews();
        }
        if (!viewsPresent)
        {
            FileLogger.debugFormat("BBValueRelaisFragment", "updateView() - views not found. Doing nothing");
            return;
        }
        BaseOnlineFragment.setTextOrHide(socView, "%2.1f %%", aDeviceStatus.getBatteryActSoc());
        BaseOnlineFragment.setTextOrHide(voltageView, "%3.2f V", aDeviceStatus.getBatteryActVoltage());
        BaseOnlineFragment.setTextOrHide(auxVoltageView, "%3.2f V", aDeviceStatus.getBoosterInpVoltage());
        BaseOnlineFragment.setTextOrHide(temperatureView, "%2.1f \u2103", aDeviceStatus.getActTemperature());
        BaseOnlineFragment.setTextOrHide(currentView, "%3.2f A", aDeviceStatus.getSolarActCurrent());
        BaseOnlineFragment.setTextOrHide(timeView, "%tR h", new Date());

        RelayStatus aStatus = aDeviceStatus.getRelaisStatus();

        updateRelaisStatus(aStatus);
    }

    /**
     * A null status leaves the icon, text and backgrounds as they were. Each tile takes its
     * highlight color when its flag is set and the inactive color otherwise. For example, with
     * only the SoC flag set, the SoC tile gets relaisSocBased and the other five get
     * relaisInactive.
     */
    protected void updateRelaisStatus(RelayStatus aStatus)
    {
        FileLogger.verbose(getLogTag(), String.format("setRelaisStatus() - status=%s", aStatus));
        if (aStatus == null)
        {
            return;
        }

        boolean onoff = aStatus.getOnOff();

        statusImageView.setImageResource( (onoff) ? DrawableIds.relaisOn : DrawableIds.relaisOff );
        statusTextView.setText( (onoff) ? "On" : "Off" );

        applyStatusBackground(socView,
                aStatus.getSocBased() ? ColorResIds.relaisSocBased : defaultColor);
        applyStatusBackground(voltageView,
                aStatus.getBoardVoltage() ? ColorResIds.relaisBoardVoltage : defaultColor);
        applyStatusBackground(auxVoltageView,
                aStatus.getStarterVoltage() ? ColorResIds.relaisStarterVoltage : defaultColor);
        applyStatusBackground(temperatureView,
                aStatus.getTemperature() ? ColorResIds.relaisTemperature : defaultColor);
        applyStatusBackground(currentView,
                aStatus.getSolarCurrent() ? ColorResIds.relaisSolarCurrent : defaultColor);
        applyStatusBackground(timeView,
                aStatus.getTime() ? ColorResIds.relaisTime : defaultColor);
    }

    /**
     * colorResId must be a color resource id, not a resolved color, because it is looked up
     * through ContextCompat. Each call builds a new drawable whose corners all use the dimension
     * resource, with a border 1 pixel wide in strokeColor.
     */
    private void applyStatusBackground(View view, int colorResId)
    {
        ShapeAppearanceModel shapeModel = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(0, getActivity().getResources().getDimension(DimenIds.relaisCornerRadius))
                .build();
        MaterialShapeDrawable background = new MaterialShapeDrawable(shapeModel);
        background.setFillColor(androidx.core.content.ContextCompat.getColorStateList(getActivity(), colorResId));
        background.setStroke(1.0F, strokeColor);

        ViewCompat.setBackground(view, background);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FileLogger.debugFormat("BBValueRelaisFragment", "onCreate()");
        super.onCreate(savedInstanceState);

        // Kept as a resource id, unlike strokeColor, because applyStatusBackground resolves its
        // argument itself. Storing a resolved color here would pass a color int where an id is
        // expected.
        defaultColor = ColorResIds.relaisInactive;
        Resources resources = getActivity().getResources();
        strokeColor = ResourcesCompat.getColor(resources, ColorResIds.relaisBorder, null);

        FileLogger.debugFormat("BBValueRelaisFragment", "onCreate() - finished");
    }

    @Override
    protected String getLogTag()
    {
        return "BBValueRelaisFragment";
    }
}
