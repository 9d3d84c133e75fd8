/*
 * Opens the battery, booster and SOC chart pages for one device, backed by a fresh cache database,
 * and checks the points and limit lines they draw. Rows are saved through CacheDatabase, and an
 * open page picks up later inserts, deletions and import-finished broadcasts once the main looper
 * is idled. AsyncTask work runs inline, so every load completes within that idle and no test has
 * to wait.
 */
package de.meltetor.bblib.charts.current.bb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.database.CacheDatabase;
import app.database.FreshCache;
import app.solar.DeviceStatus;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CurrentChartPageTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:06";

    private FragmentActivity activity;
    private CacheDatabase cache;
    private Bundle arguments;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work on the calling thread, so cache loads complete during the
        // looper idle instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        cache = FreshCache.open(activity);
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        arguments = new Bundle();
        // open hands this bundle to every page, so each page sees the device at ADDRESS with model
        // BB20.
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", new BleDevice(ADDRESS, "Boat", info));
    }

    /**
     * Arguments must be set before the fragment is added. commitNow attaches it at once, the idle
     * lets it load the cached rows, and the page's view is the chart itself.
     */
    private BaseCurrentLineChart open(Fragment page) {
        page.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(getMainLooper()).idle();
        return (BaseCurrentLineChart) page.getView();
    }

    /**
     * The voltage varies per call while the current of -1.5 and the charge of 80.5 stay fixed, so
     * data set 1 can be checked against -1.5.
     */
    private DeviceStatus status(double voltage) {
        DeviceStatus status = new DeviceStatus();
        status.setBatteryActVoltage(voltage);
        status.setBatteryActCurrent(-1.5);
        status.setBatteryActCharge(80.5);
        return status;
    }

    @Test
    public void batteryPageHoldsAPointPerCachedRowAndAddsOneOnInsert() {
        Date now = new Date();
        cache.saveStatus(ADDRESS, new Date(now.getTime() - 120000), status(12.5));
        cache.saveStatus(ADDRESS, new Date(now.getTime() - 60000), status(12.75));

        BaseCurrentLineChart chart = open(new BatteryFragment());
        // Data sets 0 and 1 each hold one point per cached row.
        assertEquals(2, chart.getDataSetAt(0).getEntryCount());
        assertEquals(2, chart.getDataSetAt(1).getEntryCount());

        // A row saved after the page is open must reach the chart without reopening it; the idle
        // delivers the change and adds the third point.
        cache.saveStatus(ADDRESS, now, status(13.0));
        shadowOf(getMainLooper()).idle();

        assertEquals(3, chart.getDataSetAt(0).getEntryCount());
        assertEquals(-1.5f, chart.getDataSetAt(1).getEntryForIndex(2).getY(), 0.1f);
    }

    @Test
    public void batteryPagePlotsTheVoltageOfASolarChargerRowWithoutBatteryCurrent() {
        DeviceStatus solar = new DeviceStatus();
        solar.setBatteryActVoltage(13.5);
        // A row with only a voltage, like one from a solar charger, still yields a voltage point
        // instead of being dropped for its missing current.
        cache.saveStatus(ADDRESS, new Date(), solar);

        BaseCurrentLineChart chart = open(new BatteryFragment());

        assertEquals(13.5f, chart.getDataSetAt(0).getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void batteryPageReloadsTheCachedRowsInTimeOrderWhenACurrentImportFinishes() {
        Date now = new Date();
        cache.saveStatus(ADDRESS, now, status(12.5));
        BaseCurrentLineChart chart = open(new BatteryFragment());
        // An imported row older than the one shown arrives last.
        cache.saveStatus(ADDRESS, new Date(now.getTime() - 60000), status(12.0));
        shadowOf(getMainLooper()).idle();

        // The import-finished broadcast makes the page reload all rows in time order. The two rows
        // are one minute apart, so their x values are 60 apart, with the older one first at -60
        // and the newer at 0.
        activity.sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED"));
        shadowOf(getMainLooper()).idle();

        assertEquals(2, chart.getDataSetAt(0).getEntryCount());
        assertEquals(-60f, chart.getDataSetAt(0).getEntryForIndex(0).getX(), 0f);
        assertEquals(0f, chart.getDataSetAt(0).getEntryForIndex(1).getX(), 0f);
    }

    @Test
    public void batteryPageKeepsTheLastOfTwoImportsThatFinishWhileItLoads() {
        Date now = new Date();
        cache.saveStatus(ADDRESS, now, status(12.5));
        BaseCurrentLineChart chart = open(new BatteryFragment());

        // The first reload is still to report to the chart when the second import finishes.
        activity.sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED"));
        activity.sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED"));
        shadowOf(getMainLooper()).idle();

        // The two reloads overlap, yet the chart must end with data whose first point is the 12.5
        // V row, rather than with none.
        assertNotNull(chart.getData());
        assertEquals(12.5f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void batteryPageTrimmedOfAllItsRowsShowsTheNextRow() {
        Date now = new Date();
        cache.saveStatus(ADDRESS, new Date(now.getTime() - 120000), status(12.5));
        BaseCurrentLineChart chart = open(new BatteryFragment());

        // Deleting rows older than one minute ago removes the only row, saved two minutes ago, and
        // leaves the page empty. The next saved row must then appear as the sole point at the x of
        // its own time.
        cache.deleteOldEvents(ADDRESS, new Date(now.getTime() - 60000));
        shadowOf(getMainLooper()).idle();
        cache.saveStatus(ADDRESS, now, status(13.0));
        shadowOf(getMainLooper()).idle();

        assertNotNull(chart.getData());
        assertEquals(1, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(chart.convertDateToX(now), chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getX(), 0f);
    }

    @Test
    public void batteryPageOpenedWithoutRowsSynchronizesItsViewportOnceRowsArrive() {
        BaseCurrentLineChart chart = open(new BatteryFragment());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Restoring the shared scale and position of a page without rows leaves it as it is.
        prefs.edit().putBoolean("pref_key_synchronize_viewport", true).commit();
        chart.synchronizeViewport();
        cache.saveStatus(ADDRESS, new Date(), status(12.5));
        shadowOf(getMainLooper()).idle();
        prefs.edit().putBoolean("pref_key_first_synchronize_viewport", true).commit();

        // A page selected in the pager synchronizes; the first synchronize resets the view and
        // clears the flag.
        chart.synchronizeViewport();

        // getBoolean defaults to true, so false proves synchronizeViewport wrote false, not that
        // the key is missing.
        assertFalse(prefs.getBoolean("pref_key_first_synchronize_viewport", true));
    }

    @Test
    public void boosterPageShowsEachValueUnderItsLabelWithTheVoltagesOnTheLeftAxis() {
        DeviceStatus status = status(12.5);
        status.setBoosterInpVoltage(12.5);
        status.setBoosterOutVoltage(14.25);
        status.setBoosterOutCurrent(20.0);
        cache.saveStatus(ADDRESS, new Date(), status);

        BaseCurrentLineChart chart = open(new BoosterFragment());

        // Data set 1 is the booster output voltage on the left axis and data set 2 the booster
        // current on the right, each under its own label with its own value.
        assertEquals(activity.getString(lib.R.string.v_boost_out), chart.getDataSetAt(1).getLabel());
        assertEquals(14.25f, chart.getDataSetAt(1).getEntryForIndex(0).getY(), 0f);
        assertEquals(YAxis.AxisDependency.LEFT, chart.getDataSetAt(1).getAxisDependency());
        assertEquals(activity.getString(lib.R.string.a_boost), chart.getDataSetAt(2).getLabel());
        assertEquals(20f, chart.getDataSetAt(2).getEntryForIndex(0).getY(), 0f);
        assertEquals(YAxis.AxisDependency.RIGHT, chart.getDataSetAt(2).getAxisDependency());
    }

    @Test
    public void socPageDrawsTheDischargeLimitFromThePreferences() {
        // A capacity of 120 Ah and a 30 % discharge limit give a limit line at 120 × 30 / 100 =
        // 36, and the same 36 is formatted into its label.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("pref_key_device_bb_user_settings_C20CapacityAh", 120)
                .putInt("pref_key_device_bb_user_settings_DischargeLimitPercent", 30).commit();

        BaseCurrentLineChart chart = open(new SocChartFragment());

        LimitLine limit = chart.getAxisLeft().getLimitLines().get(0);
        assertEquals(36f, limit.getLimit(), 0f);
        assertEquals(activity.getString(app.base.StringRes.discharge_limit_format, 36), limit.getLabel());
    }
}
