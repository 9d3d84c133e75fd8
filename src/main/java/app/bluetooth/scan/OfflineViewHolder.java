/*
 * Row holder for a device known only from the cache, with views for its last-seen date and one
 * stored history entry.
 */
package app.bluetooth.scan;

import android.view.View;
import android.widget.TextView;

public class OfflineViewHolder extends DeviceViewHolder {

    public TextView dateView;

    public TextView energyView;
    public TextView powerView;
    public TextView currentView;
    public TextView voltageView;
    public TextView batteryVoltageView;
    public TextView durationView;

    public OfflineViewHolder(View itemView) {
        super(itemView);
    }
}
