/*
 * Keeps scanned and cached Bluetooth devices in a sorted set and shows them as a RecyclerView list
 * with three row kinds: live devices with broadcast readings, offline devices with cached history,
 * and devices in upgrade state. The add methods build a BleDevice with its alias from shared
 * preferences and any cached info, then replace an equal entry. A row's position is the device's
 * index in the set's sort order. getItemViewType, onCreateViewHolder and onBindViewHolder all go
 * through findDeviceAt and the device state to pick a layout and a bind method. The hosting
 * activity must implement View.OnClickListener, since every row view uses it as the click handler.
 */
package app.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.DeviceInfo;
import app.base.ScanRecord;
import app.base.StringRes;
import app.base.ViewIds;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.BroadcastData;
import app.solar.HistoryEntry;
import de.meltetor.bblib.DeviceState;
import de.meltetor.bblib.DeviceType;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Abstract, but every RecyclerView.Adapter method it needs is implemented here. Subclasses can
 * reuse or override the protected create, format and bind methods.
 */
public abstract class BaseDeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

    /**
     * Devices are kept in the natural ordering of BleDevice, and adapter positions index into this
     * order. After any add, at most one entry is equal to the added device.
     */
    protected SortedSet<BleDevice> devices = new TreeSet<>();
    protected Activity activity;
    /**
     * Default shared preferences, read for user aliases under the key DEVICE_ADDRESS_ followed by
     * the device address.
     */
    protected SharedPreferences preferences;

    public BaseDeviceAdapter(Activity act) {
        activity = act;
        preferences =  PreferenceManager.getDefaultSharedPreferences(act);
    }

    /**
     * Adds or replaces the row for an advertising device. A device whose scan record yields no
     * device type is logged with its advertised service UUIDs and is not added. Cached info from
     * the database is loaded when present. A name in the scan record then sets the version, after
     * the cached info has been applied.
     */
    public void addOnlineDevice(BluetoothDevice device, ScanRecord scanRecord) {
        String address = device.getAddress();
        // This is the alias saved for this address, or the address itself when none is stored.
        String displayName = preferences.getString("DEVICE_ADDRESS_" + address, address);
        FileLogger.debugFormat("BaseRecyclerViewAdapter", String.format("addOnlineDevice() - from sharedPrefs: address=%s, name=%s",
                address, displayName));
        BleDevice dev = new BleDevice(device, displayName, scanRecord);
        if(dev.getDeviceType() == null){
            FileLogger.warningFormat("BaseRecyclerViewAdapter", "Required service for Device with address "+address+" not found. Actual Services:" +
                    ""+ Arrays.toString(scanRecord.getServiceUuids().toArray()));
            return;
        }
        DeviceInfo deviceInfo = CacheDatabase.getInstance().getDevice(address);
        if(deviceInfo != null){
            dev.loadDeviceInfo(deviceInfo);
        }
        if(scanRecord.getDeviceName() != null){
            dev.setVersionFromName(scanRecord.getDeviceName());
        }
        // An entry equal to the new one is removed first, so the fresh object is the one kept in
        // the set. TreeSet.add does not replace an element that compares equal.
        removeDevice(dev);
        devices.add(dev);
        // Refreshes the whole list, since inserting or replacing an entry can shift the positions
        // of later rows.
        notifyDataSetChanged();
    }

    /**
     * Works like addOnlineDevice, but without a scan record. So there is no device-type check and
     * no version taken from an advertised name.
     */
    public void addUpgradeDevice(BluetoothDevice device) {
        String address = device.getAddress();
        String displayName = preferences.getString("DEVICE_ADDRESS_" + address, address);
        FileLogger.debugFormat("BaseRecyclerViewAdapter", String.format("addUpgradeDevice() - from sharedPrefs: address=%s, name=%s",
                address, displayName));
        BleDevice dev = new BleDevice(device, displayName);
        DeviceInfo deviceInfo = CacheDatabase.getInstance().getDevice(address);
        if(deviceInfo != null){
            dev.loadDeviceInfo(deviceInfo);
        }
        removeDevice(dev);
        devices.add(dev);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry that matches by equals, walking the set with its iterator so removal
     * during iteration is allowed. It stops after one removal and does nothing when no entry
     * matches.
     */
    private void removeDevice(BleDevice device){
        Iterator<BleDevice> it = devices.iterator();
        BleDevice dev;
        while (it.hasNext()) {
            dev = it.next();
            if (dev.equals(device)) {
                it.remove();
                break;
            }
        }
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Inflates the online row and caches its views on the holder, so binding needs no view
     * lookups. The cast of the activity to View.OnClickListener throws ClassCastException when the
     * activity does not implement it.
     */
    protected OnlineViewHolder createOnlineViewHolder(ViewGroup parent) {
        FileLogger.debugFormat("BaseRecyclerViewAdapter", "createBlueDeviceView() - ");
        View view = LayoutInflater.from(parent.getContext()).inflate(ChartSettings.layoutOnlineDevice, parent, false);
        view.setOnClickListener((View.OnClickListener) activity);
        OnlineViewHolder holder = new OnlineViewHolder(view);
        holder.aliasView = view.findViewById(ViewIds.deviceAlias);
        holder.rssiView = view.findViewById(ViewIds.rssiValue);
        holder.signalView = view.findViewById(ViewIds.signalIcon);
        holder.nameView = view.findViewById(ViewIds.deviceName);
        holder.addressView = view.findViewById(ViewIds.deviceAddress);
        holder.batteryVoltageView = view.findViewById(ViewIds.batteryVoltage);
        holder.batteryCurrentLabelView = view.findViewById(ViewIds.batteryCurrentLabel);
        holder.batteryCurrentView = view.findViewById(ViewIds.batteryCurrent);
        holder.solarCurrentView = view.findViewById(ViewIds.solarCurrent);
        holder.batteryPowerView = view.findViewById(ViewIds.batteryPower);

        holder.solarChargeView = view.findViewById(ViewIds.solarCharge);
        holder.solarEnergyView = view.findViewById(ViewIds.solarEnergy);
        holder.socLabelView = view.findViewById(ViewIds.socLabel);
        holder.socView = view.findViewById(ViewIds.soc);
        return holder;
    }

    /**
     * Offline counterpart of createOnlineViewHolder, holding the views for the last-seen date and
     * the cached history values.
     */
    protected OfflineViewHolder createOfflineViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ChartSettings.layoutOfflineDevice, parent, false);
        view.setOnClickListener((View.OnClickListener) activity);
        OfflineViewHolder holder = new OfflineViewHolder(view);
        holder.nameView = view.findViewById(ViewIds.deviceName);
        holder.addressView = view.findViewById(ViewIds.deviceAddress);
        holder.aliasView = view.findViewById(ViewIds.deviceAlias);
        holder.dateView = view.findViewById(ViewIds.lastSeenDate);
        holder.energyView = view.findViewById(ViewIds.historyEnergy);
        holder.powerView = view.findViewById(ViewIds.historyPower);
        holder.currentView = view.findViewById(ViewIds.historyCurrent);
        holder.voltageView = view.findViewById(ViewIds.historyVoltage);
        holder.batteryVoltageView = view.findViewById(ViewIds.historyBatteryVoltage);
        holder.durationView = view.findViewById(ViewIds.historyDuration);
        return holder;
    }

    /**
     * Public lookup by adapter position. It throws IllegalArgumentException for a position outside
     * the set.
     */
    public BleDevice getDevice(int position) {
        return findDeviceAt(position);
    }

    /**
     * Uses the application's description of the device type. The application object must be a
     * BaseApplication, or the cast fails.
     */
    protected String formatName(DeviceType deviceType) {
        BaseApplication app = (BaseApplication) activity.getApplication();
        return app.describeDeviceType(deviceType);
    }

    /**
     * The holder's view type came from getItemViewType, so each cast matches the holder class that
     * onCreateViewHolder built for that type. Unknown types are left unbound.
     */
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Records the bound position on the holder, because holders are reused for other rows as
        // the list scrolls.
        holder.position = position;
        BleDevice dev = findDeviceAt(position);
        switch (holder.getItemViewType()) {
            case 0:
                bindOnlineViewHolder((OnlineViewHolder) holder, dev);
                break;
            case 1:
                bindOfflineViewHolder((OfflineViewHolder) holder, dev);
                break;
            case 2:
                bindUpgradeViewHolder((UpgradeViewHolder) holder, dev);
                break;
            default:
                break;
        }
    }

    /**
     * Walks the set in sort order, so a lookup takes up to the set size in steps. With three
     * devices, positions 0 to 2 return the first to third device. Position 3 reaches the throw
     * with the message "number of devices: 3, position: 3".
     */
    private BleDevice findDeviceAt(int position) {
        int i=0;
        for(BleDevice current: devices){
            if(i==position){
                return current;
            }
            i++;
        }
        throw new IllegalArgumentException(String.format("number of devices: %d, position: %d", devices.size(), position));
    }

    /**
     * Compares each element with equals, rather than using TreeSet.contains, which would compare
     * with the set's ordering.
     */
    private boolean containsDevice(BleDevice dev){
        for(BleDevice current: devices){
            if(current.equals(dev)){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a device known only from the cache, unless an equal device is already listed, so a live
     * or upgrade row is never replaced by cached data. It does not call notifyDataSetChanged, so
     * the new row appears only after a later notification.
     */
    public void addOfflineDevice(DeviceInfo deviceInfo) {
        String address = deviceInfo.getAddress();
        String displayName = preferences.getString("DEVICE_ADDRESS_" + address, address);
        FileLogger.debugFormat("BaseRecyclerViewAdapter", String.format("addOfflineDevice() - from sharedPrefs: address=%s, name=%s",
                address, displayName));
        final BleDevice dev = new BleDevice(address, displayName, deviceInfo);
        if (containsDevice(dev))
            return;
        removeDevice(dev);
        devices.add(dev);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        BleDevice dev = findDeviceAt(position);
        if(dev.getState() == DeviceState.Online) {
            return 0;
        }else if(dev.getState() == DeviceState.Offline) {
            return 1;
        }else if(dev.getState() == DeviceState.Upgrade) {
            return 2;
        }
        return -1;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These numbers must match the ones returned by getItemViewType.
        switch (viewType) {
            case 0:
                return createOnlineViewHolder(parent);
            case 1:
                return createOfflineViewHolder(parent);
            case 2:
                return createUpgradeViewHolder(parent);
            default:
                return null;
        }
    }

    /**
     * Binds alias, signal, type name and address, then the latest broadcast readings. The default
     * locale decides the decimal separator.
     */
    private void bindOnlineViewHolder(OnlineViewHolder holder, BleDevice dev) {
        FileLogger.debugFormat("BaseRecyclerViewAdapter", "updateBlueDevice() - ");
        //Setting the alias
        holder.aliasView.setText(dev.getDisplayName());
        bindSignalStrength(holder, dev);
        holder.nameView.setText(formatName(dev.getDeviceType()));
        holder.addressView.setText(dev.getAddress());

        final Locale locale = Locale.getDefault();
        BroadcastData broadcastData = dev.getExtraData();
        // Without broadcast data, only alias, signal, name and address are bound; the values of a
        // device this row showed before are cleared.
        if (broadcastData == null) {
            clearTexts(holder.batteryVoltageView, holder.batteryCurrentView, holder.solarCurrentView, holder.batteryPowerView,
                    holder.solarChargeView, holder.solarEnergyView, holder.socView);
            return;
        }

        // With a battery voltage of 12.5 and an English locale, this gives "  12.50 V ". The
        // number is padded to 7 characters so values of different size keep the same width.
        String newValue = String.format(locale, "%7.2f V ", broadcastData.getBatteryVoltage());
        holder.batteryVoltageView.setText(newValue);
        Float batteryCurrent = broadcastData.getBatteryCurrent();
        // Battery current is optional in the broadcast. When it is absent, its label and value are
        // hidden together. Both become visible again on a later bind that has a value, since
        // holders are reused.
        if (batteryCurrent == null) {
            holder.batteryCurrentLabelView.setVisibility(View.GONE);
            holder.batteryCurrentView.setVisibility(View.GONE);
        } else {
            holder.batteryCurrentLabelView.setVisibility(View.VISIBLE);
            holder.batteryCurrentView.setVisibility(View.VISIBLE);
            newValue = String.format(locale, "%7.2f A ", batteryCurrent);
            holder.batteryCurrentView.setText(newValue);
        }
        newValue = String.format(locale, "%7.2f A ", broadcastData.getSolarCurrent());
        holder.solarCurrentView.setText(newValue);
        newValue = String.format(locale, "%7.2f W ", broadcastData.getBatteryPower());
        holder.batteryPowerView.setText(newValue);

        newValue = String.format(locale, "%6.1f  Ah", broadcastData.getSolarCharge());
        holder.solarChargeView.setText(newValue);

        // Energy is truncated to whole watt-hours, so 123.9 becomes " 123    Wh".
        newValue = String.format(locale, "%4d    Wh", broadcastData.getSolarEnergy().intValue());
        holder.solarEnergyView.setText(newValue);

        // State of charge is optional and handled like battery current. For 85 the text is " 85
        // % ", where %% prints a literal percent sign.
        final Integer soc = broadcastData.getBatterySoc();
        if (soc == null) {
            holder.socLabelView.setVisibility(View.GONE);
            holder.socView.setVisibility(View.GONE);
        } else {
            holder.socLabelView.setVisibility(View.VISIBLE);
            holder.socView.setVisibility(View.VISIBLE);
            newValue = String.format(locale, "%3d    %% ", soc);
            holder.socView.setText(newValue);
        }
    }

    // Picks the signal icon by RSSI; non-connectable devices use their own icon set and show no RSSI value
    protected void bindSignalStrength(OnlineViewHolder holder, BleDevice dev){
        // A null connectable flag counts as connectable. The thresholds are strict: an RSSI of -60
        // is not above -53 but is above -65, so it gets level 3. Exactly -97 falls to level 0.
        if(dev.getConnectable() != null && dev.getConnectable() == false){
            if(dev.getRssi() > -41){
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect5);
            }else if(dev.getRssi() > -53){
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect4);
            }else if(dev.getRssi() > -65){
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect3);
            }else if(dev.getRssi() > -75){
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect2);
            }else if(dev.getRssi() > -97){
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect1);
            }else{
                holder.signalView.setImageResource(ChartStyles.signalLevelNoConnect0);
            }
            // Clears any RSSI text a reused holder may still show from a connectable device.
            holder.rssiView.setText("");
        }else {
            if (dev.getRssi() > -41) {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect5);
            } else if (dev.getRssi() > -53) {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect4);
            } else if (dev.getRssi() > -65) {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect3);
            } else if (dev.getRssi() > -75) {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect2);
            } else if (dev.getRssi() > -97) {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect1);
            } else {
                holder.signalView.setImageResource(ChartStyles.signalLevelConnect0);
            }
            holder.rssiView.setText(String.format("%d", dev.getRssi()));
        }
    }

    /**
     * Binds a cached device: alias (with a default name when it is null or empty), type name,
     * address and last-seen date, then the values of one hourly history entry.
     */
    private void bindOfflineViewHolder(OfflineViewHolder holder, BleDevice dev) {
        holder.nameView.setText(formatName(dev.getDeviceType()));
        final String alias = dev.getDisplayName();
        if (alias != null && alias.length() > 0) {
            holder.aliasView.setText(alias);
        } else {
            holder.aliasView.setText(StringRes.defaultDeviceName);
        }
        holder.addressView.setText(dev.getAddress());
        // Starts with the cached entry time as the last-seen date. This is overwritten below when
        // hourly history exists.
        String formattedDate = DateFormat.getDateFormat(activity).format(dev.toDeviceInfo().getEntryTime());
        holder.dateView.setText(String.format(activity.getString(StringRes.lastSeenFormat), formattedDate));
        final Locale locale = Locale.getDefault();

        // Asks the cache for this address's hours with the argument 1. When there are none, the
        // value views are cleared but the date from the device info remains.
        final SortedMap<Date, HistoryEntry> hours = CacheDatabase.getInstance().getHours(dev.getAddress(), 1);
        if (hours == null || hours.isEmpty()) {
            clearTexts(holder.energyView, holder.powerView, holder.currentView, holder.voltageView,
                    holder.batteryVoltageView, holder.durationView);
            return;
        }
        // Uses the first entry in the map's order, and its time replaces the last-seen date.
        HistoryEntry entry = hours.values().iterator().next();
        formattedDate = DateFormat.getDateFormat(activity).format(entry.getEntryTime());
        holder.dateView.setText(String.format(activity.getString(StringRes.lastSeenFormat), formattedDate));
        String value = String.format(locale, "%7d Wh", entry.getSolarChargeWh());
        holder.energyView.setText(value);
        value = String.format(locale, "%7d W ", entry.getMaxSolarW());
        holder.powerView.setText(value);
        value = String.format(locale, "%7.2f A ", entry.getMaxSolarWScaled());
        holder.currentView.setText(value);
        value = String.format(locale, "%7.2f V ", entry.getMinVoltageV());
        holder.voltageView.setText(value);
        value = String.format(locale, "%7.2f V ", entry.getMaxVoltageV());
        holder.batteryVoltageView.setText(value);
        value = String.format(locale, "%7.2f h ", entry.getSolarChargeHours());
        holder.durationView.setText(value);
    }

    /**
     * Empties each given view, so a reused holder shows no values left over from another device.
     */
    private static void clearTexts(TextView... views) {
        for (TextView each : views) {
            each.setText("");
        }
    }

    /**
     * Upgrade rows hold only the name, address and alias views, and share the activity click
     * handler.
     */
    private UpgradeViewHolder createUpgradeViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ChartSettings.layoutUpgradeDevice, parent, false);
        view.setOnClickListener((View.OnClickListener) activity);
        UpgradeViewHolder holder = new UpgradeViewHolder(view);
        holder.nameView = view.findViewById(ViewIds.deviceName);
        holder.addressView = view.findViewById(ViewIds.deviceAddress);
        holder.aliasView = view.findViewById(ViewIds.deviceAlias);
        return holder;
    }

    /**
     * Shows the fixed upgrade title in place of the device type, with the same alias fallback as
     * offline rows.
     */
    private void bindUpgradeViewHolder(UpgradeViewHolder holder, BleDevice dev) {
        holder.nameView.setText(StringRes.upgradeTitle);
        final String alias = dev.getDisplayName();
        if (alias != null && alias.length() > 0) {
            holder.aliasView.setText(alias);
        } else {
            holder.aliasView.setText(StringRes.defaultDeviceName);
        }
        holder.addressView.setText(dev.getAddress());
    }

}
