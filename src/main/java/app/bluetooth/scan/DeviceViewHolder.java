/*
 * Base row holder shared by all three device row kinds, holding the common name, alias and address
 * views and the last bound position.
 */
package app.bluetooth.scan;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView aliasView;
    public TextView addressView;
    public int position;
    public DeviceViewHolder(View itemView) {
        super(itemView);
    }
}
