/*
 * Drives HistoryFragment in a Robolectric activity, fed from CacheDatabase, and checks the
 * GraphView it fills. storeDays writes three days into the cache and startFragment attaches the
 * fragment with a device whose model is BS03. Helpers find a series by its HistorySeriesType and
 * list all of its points. The tests cover the empty state and the reload after a history-read
 * broadcast, hiding a series through the legend popup, which stores the choice and reports a
 * backup change, the toast shown when a point is tapped, and the magnifying of series with small
 * values.
 */
package de.meltetor.bblib.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.StringRes;
import app.base.ViewIds;
import app.chart.HistoryGraphSeries;
import app.database.CacheDatabase;
import app.solar.HistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private Context context;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        timeZone = TimeZone.getDefault();
        // Days are built with Calendar and shown as day and month, so a fixed zone keeps them on
        // the same day whatever the machine's zone is; tearDown puts the old default back.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
        CacheDatabase.init(context);
        // Clears the stored hours so that every test starts with an empty cache.
        CacheDatabase.getInstance().clearHours();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    private static Date day(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day and every other field, so each day is midnight and entries
        // of one day share one key.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, dayOfMonth);
        return calendar.getTime();
    }

    /**
     * Three days of a solar charger: solar charge 5, 10 and 7 Wh, 12.5 to 13.8 V.
     */
    private void storeDays() {
        int[] wh = {5, 10, 7};
        for (int i = 0; i < wh.length; i++) {
            // The day's date serves both as the entry's own date and as its cache key; 300, 12500,
            // 13800 and 90 are the same on every day.
            HistoryEntry entry = new HistoryEntry(day(i + 1), wh[i], 300, 12500, 13800, (short) 90);
            CacheDatabase.getInstance().saveHistoryEntry(ADDRESS, "BS", day(i + 1), entry);
        }
    }

    private AppCompatActivity startFragment() {
        DeviceInfo info = new DeviceInfo(ADDRESS);
        // The model chosen decides which series the page builds; with BS03 the tests expect six of
        // them.
        info.setModel("BS03");
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE",
                new BleDevice(ADDRESS, "Solar", info));
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(arguments);
        // A theme with an action bar, as the online screen has, so that the options menu is built.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        AppCompatActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Building the options menu again after the fragment is attached lets the legend item's
        // visibility reflect whether there is data.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when the graph holds no series of that type, which the legend test uses to show
     * a series is gone.
     */
    private static HistoryGraphSeries series(GraphView graphView, HistorySeriesType type) {
        for (Series series : graphView.getSeries()) {
            if (((HistoryGraphSeries) series).getHistoryType() == type) {
                return (HistoryGraphSeries) series;
            }
        }
        return null;
    }

    private static List<DataPointInterface> points(Series<?> series) {
        List<DataPointInterface> points = new ArrayList<>();
        // Asking for the widest possible x range returns every point of the series.
        Iterator<? extends DataPointInterface> values = series.getValues(-Double.MAX_VALUE, Double.MAX_VALUE);
        while (values.hasNext()) {
            points.add(values.next());
        }
        return points;
    }

    @Test
    public void cachedDaysBecomeThePointsOfTheSeries() {
        storeDays();
        AppCompatActivity activity = startFragment();

        GraphView graphView = activity.findViewById(ViewIds.graphView);
        assertEquals(View.VISIBLE, graphView.getVisibility());
        assertEquals(6, graphView.getSeries().size());
        List<DataPointInterface> points = points(series(graphView, HistorySeriesType.SOLAR_CHARGE_WH));
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            // X is the index of the day, 0 to 2, not its time, while Y is the stored Wh value.
            assertEquals(i, points.get(i).getX(), 0);
            assertEquals(new double[]{5, 10, 7}[i], points.get(i).getY(), 0);
        }
        assertEquals(13.8, points(series(graphView, HistorySeriesType.MAX_VOLTAGE_V)).get(0).getY(), 0.001);
        // The viewport ends at the last day's index, 2.
        assertEquals(2, graphView.getViewport().getMaxX(false), 0);
    }

    @Test
    public void withoutDaysTheEmptyTextShowsUntilAHistoryReadFinishes() {
        AppCompatActivity activity = startFragment();
        GraphView graphView = activity.findViewById(ViewIds.graphView);

        // Without cached days the graph stays laid out but invisible, the empty text shows and the
        // legend item is hidden.
        assertEquals(View.INVISIBLE, graphView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.emptyHistoryText).getVisibility());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuLegend).isVisible());

        storeDays();
        // The broadcast makes the fragment read the cache again; the idle lets its receiver and
        // the reload run.
        context.sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, graphView.getVisibility());
        assertEquals(6, graphView.getSeries().size());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuLegend).isVisible());
    }

    @Test
    public void switchingOffALegendRowHidesItsSeriesAndStoresIt() {
        storeDays();
        AppCompatActivity activity = startFragment();
        GraphView graphView = activity.findViewById(ViewIds.graphView);
        HistoryGraphSeries whSeries = series(graphView, HistorySeriesType.SOLAR_CHARGE_WH);

        shadowOf(activity).clickMenuItem(ViewIds.menuLegend);
        // Clicking the legend item opens a PopupWindow whose table has one row per series.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        TableLayout table = popup.getContentView().findViewById(ViewIds.legendTable);
        assertEquals(6, table.getChildCount());
        View row = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            View legendView = ((TableRow) table.getChildAt(i)).getChildAt(0);
            // Before the click each row's view is tagged with its series object, so identity picks
            // the Wh row.
            if (legendView.getTag() == whSeries) {
                row = legendView;
            }
        }
        row.performClick();

        assertNull(series(graphView, HistorySeriesType.SOLAR_CHARGE_WH));
        // Hiding a series removes it from the graph, leaving five of six.
        assertEquals(5, graphView.getSeries().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(HistorySeriesType.SOLAR_CHARGE_WH.getKey(), true));
        // After switching off, the row's tag becomes the series type, since the series object is
        // no longer drawn.
        assertEquals(HistorySeriesType.SOLAR_CHARGE_WH, row.getTag());
        // The changed preference is reported to BackupManager so it can be backed up.
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
    }

    /**
     * Taps the point of the second day (x = 1) with 10 Wh and returns the toasts shown.
     */
    private static List<Toast> tapSecondDay(AppCompatActivity activity) {
        GraphView graphView = activity.findViewById(ViewIds.graphView);
        // The series find a tapped point among the points they drew.
        graphView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        graphView.layout(0, 0, 800, 600);
        graphView.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        // The second day (x = 1) with 10 Wh, on the main scale from 0 to 15.
        Viewport viewport = graphView.getViewport();
        // Maps x = 1 into pixels: with a viewport from 0 to 2 the tap lies halfway across the
        // content width.
        float x = graphView.getGraphContentLeft() + (float) ((1 - viewport.getMinX(false))
                / (viewport.getMaxX(false) - viewport.getMinX(false)) * graphView.getGraphContentWidth());
        // Screen y grows downwards, so the value's share of the y range is taken from the bottom
        // of the content area.
        float y = graphView.getGraphContentTop() + graphView.getGraphContentHeight() - (float) ((10 - viewport.getMinY(false))
                / (viewport.getMaxY(false) - viewport.getMinY(false)) * graphView.getGraphContentHeight());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot make a tap; the Toasts shown are collected from the
        // application's shadow.
        graphView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        graphView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(activity.getApplication()).getShownToasts();
    }

    @Test
    @Config(shadows = TextToastShadow.class)
    public void aTapOnAPointShowsItsValue() {
        storeDays();
        AppCompatActivity activity = startFragment();

        // Each series with a point near the tap shows its value, the Wh series first.
        List<Toast> toasts = tapSecondDay(activity);
        String text = ((TextView) toasts.get(0).getView().findViewById(android.R.id.message)).getText().toString();
        // The text starts with the value padded to width 7 with two decimals and ends with the day
        // and month of the second day.
        assertTrue(text, text.startsWith("  10.00 "));
        assertTrue(text, text.endsWith(" 2.3."));
    }

    @Test
    public void aTapShowsTheValueInAToastWithoutAView() {
        storeDays();
        AppCompatActivity activity = startFragment();

        List<Toast> toasts = tapSecondDay(activity);

        // Without TextToastShadow the toast has no view, so the text is matched whole: value,
        // unit, label, date prefix and date.
        assertNull(toasts.get(0).getView());
        HistorySeriesType wh = HistorySeriesType.SOLAR_CHARGE_WH;
        assertTrue(ShadowToast.showedToast(String.format("  10.00 %s %s %s 2.3.", context.getString(wh.getUnitRes()),
                context.getString(wh.getLabelRes()), context.getString(StringRes.datePrefix))));
    }

    @Test
    public void onlySmallSeriesAreMagnified() {
        SortedMap<Date, HistoryEntry> mixed = new TreeMap<>();
        // A series with values -2 and 10 is left as stored, as the assertions below show.
        mixed.put(day(1), new HistoryEntry(day(1), -2, 0, 0, 1, (short) 0));
        mixed.put(day(2), new HistoryEntry(day(2), 10, 0, 0, 1, (short) 0));
        List<DataPointInterface> points = points(new HistoryGraphSeries(context, HistorySeriesType.SOLAR_CHARGE_WH, mixed));
        assertEquals(-2, points.get(0).getY(), 0);
        assertEquals(10, points.get(1).getY(), 0);

        SortedMap<Date, HistoryEntry> negative = new TreeMap<>();
        negative.put(day(1), new HistoryEntry(day(1), -5, 0, 0, 1, (short) 0));
        negative.put(day(2), new HistoryEntry(day(2), -3, 0, 0, 1, (short) 0));
        // A series with only negative values is not scaled either: -5 stays -5.
        points = points(new HistoryGraphSeries(context, HistorySeriesType.SOLAR_CHARGE_WH, negative));
        assertEquals(-5, points.get(0).getY(), 0);

        SortedMap<Date, HistoryEntry> small = new TreeMap<>();
        small.put(day(1), new HistoryEntry(day(1), 1, 0, 0, 1, (short) 0));
        points = points(new HistoryGraphSeries(context, HistorySeriesType.SOLAR_CHARGE_WH, small));
        // A series whose values are all small, here a single 1 Wh, is drawn ten times larger, at
        // 10.
        assertEquals(10, points.get(0).getY(), 0);
    }
}
