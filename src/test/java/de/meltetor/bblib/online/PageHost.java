package de.meltetor.bblib.online;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.solar.DeviceStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Hosts a value page in a plain AppCompatActivity, with the device argument the online screen
 * puts, and sends it DeviceStatus broadcasts as BleServiceHelper does.
 */
final class PageHost {

    static final String ADDRESS = "AA:BB:CC:DD:EE:08";

    final ActivityController<AppCompatActivity> controller;
    final AppCompatActivity activity;

    private PageHost(ActivityController<AppCompatActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A device of the given model, e.g. "BB20" (the model code is characters 8 and 9 of pnp). */
    static BleDevice device(String model) {
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel(model);
        info.setPnp("00000000" + model.substring(2));
        return new BleDevice(ADDRESS, "Boat", info);
    }

    static PageHost show(Fragment page, BleDevice device) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", device);
        page.setArguments(arguments);
        PageHost host = new PageHost(Robolectric.buildActivity(AppCompatActivity.class).setup());
        host.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(getMainLooper()).idle();
        return host;
    }

    void send(DeviceStatus status) {
        Intent intent = new Intent("com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE");
        intent.putExtra("com.example.bblib.BleServiceHelper.EXTRA_DATA", status);
        activity.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
