/*
 * Holds the views of one list row for a device in range. The constructor only hands the row view
 * to DeviceViewHolder, so every field here starts null and must be assigned before values are
 * written into it.
 */
package app.bluetooth.scan;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row for a device in range. The adapter fills it from the device's advertising data.
 */
public class OnlineViewHolder extends DeviceViewHolder {

    /**
     * Received signal strength as text, with a matching icon.
     */
    public TextView rssiView;
    public ImageView signalView;

    /**
     * The remaining views show the measured values; their labels live in separate views so label
     * text can change apart from the value.
     */
    public TextView batteryVoltageView;
    public TextView batteryCurrentLabelView;
    public TextView batteryCurrentView;
    public TextView solarCurrentView;
    public TextView batteryPowerView;
    public TextView solarChargeView;
    public TextView solarEnergyView;
    public TextView socLabelView;
    public TextView socView;

    public OnlineViewHolder(View itemView) {
        super(itemView);
    }
}
