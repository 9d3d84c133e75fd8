/*
 * Robolectric test that puts two battery day rows in a fresh cache, opens BatteryChartFragment for
 * that device and checks that its chart shows both rows. The device reaches the fragment as a
 * parcelable argument. The load runs synchronously, so its data is on the chart once the main
 * looper idles.
 */
package app.chart.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.database.CacheDatabase;
import app.database.FreshCache;
import app.solar.DayEntry;
import de.meltetor.bblib.charts.day.BaseDayLineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DayChartPageTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:07";

    private DayEntry day(Date time, float voltage) {
        DayEntry entry = new DayEntry(time);
        entry.setBatteryAvgVoltage(voltage);
        entry.setBatteryAvgCurrent(-1.25f);
        return entry;
    }

    @Test
    public void batteryDayPageHoldsTheCachedRows() throws Exception {
        // AsyncTask background work runs on the calling thread, so the row load is done before the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A fresh cache keeps rows from other tests out of the chart.
        FreshCache.open(activity);
        Date time = new Date(1705320000000L);
        CacheDatabase.getInstance().saveDay(ADDRESS, "BB", day(time, 12.5f), true);
        // The second row is 600000 ms, ten minutes, after the first and has voltage 12.75.
        CacheDatabase.getInstance().saveDay(ADDRESS, "BB", day(new Date(time.getTime() + 600000), 12.75f), true);
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        Bundle arguments = new Bundle();
        // The key must be the one the fragment reads its device from.
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", new BleDevice(ADDRESS, "Boat", info));
        BatteryChartFragment page = new BatteryChartFragment();
        page.setArguments(arguments);

        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(getMainLooper()).idle();

        // The fragment's root view is the chart itself.
        BaseDayLineChart chart = (BaseDayLineChart) page.getView();
        assertEquals(2, chart.getDataSetAt(0).getEntryCount());
        // Dataset 0 holds the voltages in time order, so index 1 is the later row with 12.75.
        assertEquals(12.75f, chart.getDataSetAt(0).getEntryForIndex(1).getY(), 0f);
        // In dataset 1 the later row sits at x = 10, which matches the ten-minute gap between the
        // rows.
        assertEquals(10f, chart.getDataSetAt(1).getEntryForIndex(1).getX(), 0f);
    }
}
