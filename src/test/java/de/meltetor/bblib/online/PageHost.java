/*
 * Test helper that hosts a fragment page in a resumed AppCompatActivity and feeds it status
 * broadcasts. show attaches the page with the device argument and drains the main looper. send
 * broadcasts one DeviceStatus and drains the looper again, so receivers have run before the caller
 * asserts. text reads a TextView by id. solarSymbolsFor stores preferences first, then shows the
 * page and compares the switcher's drawables before and after each broadcast.
 */
package de.meltetor.bblib.online;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.ViewIds;
import app.solar.DeviceStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts a value page in a plain AppCompatActivity, with the device argument the online screen
 * puts, and sends it DeviceStatus broadcasts as BleServiceHelper does.
 */
final class PageHost {

    /**
     * Every device built here uses this address, so the per-device preference key written in
     * solarSymbolsFor matches the page's device.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:08";

    final ActivityController<AppCompatActivity> controller;
    final AppCompatActivity activity;

    /**
     * The activity is taken once from the controller, which tests also keep to drive the
     * lifecycle.
     */
    private PageHost(ActivityController<AppCompatActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A device of the given model, e.g. "BB20" (the model code is characters 8 and 9 of pnp). */
    static BleDevice device(String model) {
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel(model);
        // For "BS03" this gives the pnp "0000000003", whose characters 8 and 9 are "03". The model
        // must have at least two characters, or substring throws.
        info.setPnp("00000000" + model.substring(2));
        return new BleDevice(ADDRESS, "Boat", info);
    }

    static PageHost show(Fragment page, BleDevice device) {
        Bundle arguments = new Bundle();
        // The key must be the one the page reads its device from. With another key the page finds
        // no device argument.
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", device);
        page.setArguments(arguments);
        // setup() takes the activity through create, start, post-create and resume, so the page is
        // added to a visible activity.
        PageHost host = new PageHost(Robolectric.buildActivity(AppCompatActivity.class).setup());
        // commitNow adds the page synchronously, and idling then runs whatever the page posted
        // while starting.
        host.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(getMainLooper()).idle();
        return host;
    }

    /**
     * Shows the page with a stored maximum solar current of 10 A and smoothing off, sends the
     * solar currents one after the other and returns the symbol set for each: the drawable the
     * switcher did not hold before.
     */
    static List<Integer> solarSymbolsFor(Fragment page, String model, double... currents) {
        // commit() writes synchronously and runs before show, so the page already sees the 10 A
        // maximum and the smoothing switch when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("MAX_SOLAR_CURRENT_" + ADDRESS, 10).putBoolean("pref_key_smoothValues", false).commit();
        PageHost host = show(page, device(model));
        ImageSwitcher switcher = host.activity.findViewById(ViewIds.solarSymbolSwitcher);
        List<Integer> symbols = new ArrayList<>();
        // The drawables held before the first broadcast are the baseline. Each step compares
        // against the set taken just after the previous send.
        Set<Integer> held = held(switcher);
        for (double current : currents) {
            DeviceStatus status = new DeviceStatus();
            status.setSolarActCurrent(current);
            host.send(status);
            Set<Integer> added = held(switcher);
            added.removeAll(held);
            // A step yields null when no new drawable appeared, for example when the switcher kept
            // the symbol it already showed, or when more than one appeared.
            symbols.add(added.size() == 1 ? added.iterator().next() : null);
            // The set is taken again rather than reusing added, because added had the old symbols
            // removed.
            held = held(switcher);
        }
        return symbols;
    }

    /**
     * Collects the resource ids the switcher's image views were created from, skipping views
     * without a drawable, so a freshly built switcher gives an empty set.
     */
    private static Set<Integer> held(ImageSwitcher switcher) {
        Set<Integer> held = new HashSet<>();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            Drawable symbol = ((ImageView) switcher.getChildAt(i)).getDrawable();
            if (symbol != null) {
                // Robolectric's shadow remembers the resource id a drawable was loaded from, which
                // lets symbols be compared as ids.
                held.add(shadowOf(symbol).getCreatedFromResId());
            }
        }
        return held;
    }

    void send(DeviceStatus status) {
        Intent intent = new Intent("com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE");
        intent.putExtra("com.example.bblib.BleServiceHelper.EXTRA_DATA", status);
        activity.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper. Idling runs the receivers, so the
        // fields are updated before send returns.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The view must be a TextView, or the cast throws ClassCastException. An id missing from the
     * layout leads to a NullPointerException.
     */
    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
