/*
 * Checks that the history chart pages read a device's cached day entries and turn them into chart
 * data. setUp runs AsyncTask work inline and stores two days in the cache. open() hands the page
 * its device through the arguments, attaches it and idles the main looper, so results posted by
 * the load arrive before the page's view (the chart itself) is returned. Each test then reads
 * entries from the chart's first data set.
 */
package de.meltetor.bblib.charts.history;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.database.CacheDatabase;
import app.database.FreshCache;
import app.solar.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryChartPageTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:08";
    private static final Date TIME = new Date(1705320000000L);

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Background work of AsyncTask runs at once on the calling thread, so only what a load
        // posts to the main looper waits for an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CacheDatabase cache = FreshCache.open(activity);
        cache.saveHistoryEntry(ADDRESS, "BB", TIME, new HistoryEntry(TIME, 250, 65, 12100, 13900, (short) 310, 18500));
        // A second day, 86400000 ms after the first; its last field 21250 is read back by the bar
        // test as 21.25 at index 1.
        cache.saveHistoryEntry(ADDRESS, "BB", new Date(TIME.getTime() + 86400000L),
                new HistoryEntry(TIME, 300, 70, 12200, 13800, (short) 320, 21250));
    }

    private Object open(Fragment page) {
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", new BleDevice(ADDRESS, "Boat", info));
        page.setArguments(arguments);
        // commitNow builds the view synchronously; the idle below then delivers the load results
        // that were posted to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(getMainLooper()).idle();
        return page.getView();
    }

    @Test
    public void solarChargeBarPageHoldsTheCachedHours() {
        BaseHistoryBarChart chart = (BaseHistoryBarChart) open(new SolarChargeBarFragment());

        assertEquals(2, chart.getDataSet(0).getEntryCount());
        assertEquals(21.25f, chart.getDataSet(0).getEntryForIndex(1).getY(), 0.001f);
        // X values count the days from 0, so two cached days give a largest x of 1.
        assertEquals(1f, chart.getDataSet(0).getXMax(), 0f);
    }

    @Test
    public void solarChargeBarPageStoppedAndStartedAgainWhileItLoadsKeepsTheNewLoad() {
        SolarChargeBarFragment page = new SolarChargeBarFragment();
        BaseHistoryBarChart chart = (BaseHistoryBarChart) open(page);

        // Each start loads at once; the loads report to the chart when the main looper runs, the
        // cancelled one first.
        page.onStop();
        page.onStart();
        page.onStop();
        page.onStart();
        shadowOf(getMainLooper()).idle();

        // Non-null data with both days shows the later load won; if the cancelled load's report
        // were kept, the chart could be left empty or stale.
        assertNotNull(chart.getData());
        assertEquals(2, chart.getData().getEntryCount());
    }

    @Test
    public void temperatureBarOfADayBelowZeroReachesFromMinusTwoDownToMinusEight() {
        // A third day whose last two fields are -200 and -800, the values the assertion below
        // reads as -2 and -8.
        CacheDatabase.getInstance().saveHistoryEntry(ADDRESS, "BB", new Date(TIME.getTime() + 2 * 86400000L),
                new HistoryEntry(TIME, 300, 70, 12200, 13800, (short) 320, 21250, 0, 0, 0, 0, 0, -200, -800));
        BaseHistoryBarChart chart = (BaseHistoryBarChart) open(new app.chart.fragments.TemperatureBarFragment());

        // The stacked bar holds its start and then the rest of its length: -2, then -8 - (-2) =
        // -6, so it reaches from -2 down to -8.
        assertArrayEquals(new float[] {-2f, -6f}, chart.getDataSet(0).getEntryForIndex(2).getYVals(), 0f);
    }

    @Test
    public void solarChargeLinePageHoldsTheCachedHours() {
        BaseHistoryLineChart chart = (BaseHistoryLineChart) open(new SolarChargeLineFragment());

        assertEquals(2, chart.getDataSetAt(0).getEntryCount());
        // The first day's last field 18500 shows as 18.5 on the line page, as 21250 shows as 21.25
        // on the bar page.
        assertEquals(18.5f, chart.getDataSetAt(0).getEntryForIndex(0).getY(), 0.001f);
    }
}
