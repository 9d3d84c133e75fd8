/*
 * Row holder for upgrade rows, using only the common name, alias and address views.
 */
package app.bluetooth.scan;

import android.view.View;

public class UpgradeViewHolder extends DeviceViewHolder {

    public UpgradeViewHolder(View itemView) {
        super(itemView);
    }
}
