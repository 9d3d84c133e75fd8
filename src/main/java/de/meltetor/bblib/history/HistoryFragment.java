/*
 * Shows the cached hourly history of one device as a GraphView chart, and lets the user pick which
 * series appear through a legend popup. onCreate reads the device and the entry limit from the
 * fragment arguments and preferences. onStart loads entries from CacheDatabase, shows either the
 * graph or an empty text, and registers a receiver for history-read broadcasts. When a read
 * finishes, the entries are reloaded and the options menu is invalidated; rebuilding the menu
 * calls createGraphView, which builds one series per enabled HistorySeriesType into seriesArray.
 * Legend rows and the toggle listener read and write the same per-type preference keys, so the
 * checkboxes and the chart agree.
 */
package de.meltetor.bblib.history;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;

import app.base.BleDevice;
import app.base.ChartSettings;
import app.base.MenuIds;
import app.base.StringRes;
import app.base.ViewIds;
import app.chart.HistoryGraphSeries;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.DeviceStatus;
import app.solar.HistoryEntry;

import de.meltetor.bblib.DeviceType;
import de.meltetor.bblib.charts.history.HistoryBroadcastReceiver;
import de.meltetor.bblib.charts.history.HistoryReadListener;
import de.meltetor.bblib.online.BaseOnlineFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class HistoryFragment
        extends BaseOnlineFragment
        implements HistoryReadListener {

    private static final Locale defaultLocale = Locale.getDefault();
    public static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Short day.month label for x-axis ticks, so 5 March becomes "5.3.".
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d.M.", defaultLocale);
    /**
     * Entries keyed by date. As a TreeMap its keys run oldest first, which gives each date its x
     * index in createGraphView. readHistoryEntries replaces the whole map.
     */
    SortedMap<Date, HistoryEntry> historyEntries = new TreeMap<>();
    String deviceName;
    private SharedPreferences defaultPreferences;
    /**
     * Upper bound passed to CacheDatabase.getHours. This 60 only holds until onCreate reads the
     * preference, whose default is also 60.
     */
    private int maxEntries = 60;
    private String deviceAddress;
    private View graphContainer;
    private TextView emptyTextView;
    private BleDevice bleDevice;
    private BroadcastReceiver receiver;
    private PopupWindow legendPopup;
    private TableLayout legendTable;
    private View.OnClickListener legendClickListener = new ToggleClickListener();
    /**
     * One slot per HistorySeriesType, indexed by ordinal. A slot is null when that type is
     * switched off or is never created for this device type.
     */
    private HistoryGraphSeries[] seriesArray = new HistoryGraphSeries[HistorySeriesType.values().length];
    /**
     * Keys of historyEntries as captured by createGraphView. Index i is the x value of the i-th
     * oldest entry, so formatDateLabel needs this list set first.
     */
    private ArrayList<Date> dates;
    private final com.jjoe64.graphview.DefaultLabelFormatter xLabelFormatter = new com.jjoe64.graphview.DefaultLabelFormatter() {
        @Override
        public String formatLabel(double value, boolean isValueX) {
            // Only x values become dates; y values keep the library's default numeric text.
            if (isValueX) {
                return formatDateLabel(value);
            } else {
                return super.formatLabel(value, isValueX);
            }
        }
    };

    // labels of the second scale carry the temperature unit
    private final com.jjoe64.graphview.DefaultLabelFormatter yLabelFormatter = new com.jjoe64.graphview.DefaultLabelFormatter() {
        @Override
        public String formatLabel(final double value, final boolean isValueX) {
            // NaN gives an empty label rather than the text NaN followed by a unit.
            if (Double.isNaN(value)) {
                return "";
            }
            // For example, 21.46 becomes "21.5", then a space and the Celsius unit string.
            return String.format("%3.1f " + getString(StringRes.unitCelsius), value);
        }
    };

    /**
     * When the type's preference is on (default on), builds a fresh series over the current
     * historyEntries; otherwise clears its slot. A series switched off in the legend therefore
     * disappears on the next graph build.
     */
    private void createSeries(HistorySeriesType type) {
        if (defaultPreferences.getBoolean(type.getKey(), true)) {
            final HistoryGraphSeries series = new HistoryGraphSeries(getActivity(), type, historyEntries);
            seriesArray[type.ordinal()] = series;
        } else {
            seriesArray[type.ordinal()] = null;
        }
    }

    private String formatDateLabel(final double seriesValue) {
        // only whole values map to a date index
        if (seriesValue % 1 != 0) {
            return "";
        }
        int index = (int) seriesValue;
        // For example, 3.0 gives index 3, the fourth oldest date; indexes past the last entry give
        // no label.
        if (index < dates.size()) {
            final Date date = dates.get(index);
            return dayMonthFormat.format(date);
        } else {
            return "";
        }
    }

    @SuppressLint("InflateParams")
    private TableRow createLegendRow(HistorySeriesType type) {
        // The row layout holds a placeholder CheckedTextView only to supply its check-mark
        // drawable. That view is removed and replaced by a SeriesLegendView carrying the same
        // drawable.
        TableRow row = (TableRow) LayoutInflater.from(getActivity()).inflate(ChartSettings.legendRow, null);
        CheckedTextView dummy = row.findViewById(ViewIds.legendCheckedText);
        Drawable checkMarkDrawable = dummy.getCheckMarkDrawable();
        row.removeView(dummy);

        SeriesLegendView legendView = new SeriesLegendView(getActivity(), type);
        legendView.setCheckMarkDrawable(checkMarkDrawable);
        // Uses the same preference key and default as createSeries, so the check state matches
        // whether a series exists.
        final boolean checked = defaultPreferences.getBoolean(type.getKey(), true);
        legendView.setChecked(checked);

        // The tag tells ToggleClickListener the row's current state: a series object when the type
        // is shown, the bare type when it is hidden.
        HistoryGraphSeries series = seriesArray[type.ordinal()];
        if (series == null) {
            legendView.setText(getString(type.getTitleRes()));
            legendView.setTag(type);
        } else {
            legendView.setText(series.getAxisLabel());
            legendView.setTag(series);
        }
        legendView.setOnClickListener(legendClickListener);

        row.addView(legendView);
        return row;
    }

    /**
     * Actions the receiver registered in onStart listens for: the start and the end of a history
     * read.
     */
    private IntentFilter createIntentFilter() {
        FileLogger.debugFormat("HistoryFragment", "getIntentFilter() - ");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_STARTED");
        intentFilter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED");
        return intentFilter;
    }

    /**
     * Builds a new popup on every call. The rows follow the same types, in the same order and
     * under the same device-type condition, as the series in createGraphView, so both lists must
     * be changed together.
     */
    @SuppressLint("InflateParams")
    private void showLegendPopup() {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(ChartSettings.legendPopup, null);
        legendPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        legendTable = popupView.findViewById(ViewIds.legendTable);
        legendTable.addView(createLegendRow(HistorySeriesType.SOLAR_CHARGE_WH));
        legendTable.addView(createLegendRow(HistorySeriesType.MAX_SOLAR_W));
        legendTable.addView(createLegendRow(HistorySeriesType.MAX_SOLAR_A));
        legendTable.addView(createLegendRow(HistorySeriesType.MIN_VOLTAGE_V));
        legendTable.addView(createLegendRow(HistorySeriesType.MAX_VOLTAGE_V));
        legendTable.addView(createLegendRow(HistorySeriesType.SOLAR_CHARGE_TIME));
        if (bleDevice.getDeviceType() == DeviceType.LorreTec) {
            legendTable.addView(createLegendRow(HistorySeriesType.SOLAR_CHARGE_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.SOC_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.MAX_BATTERY_CURRENT_A));
            legendTable.addView(createLegendRow(HistorySeriesType.MIN_BATTERY_CURRENT_A));
            legendTable.addView(createLegendRow(HistorySeriesType.MAX_SOC_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.MIN_SOC_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.MAX_TEMPERATURE_C));
            legendTable.addView(createLegendRow(HistorySeriesType.MIN_TEMPERATURE_C));
            legendTable.addView(createLegendRow(HistorySeriesType.EXTERNAL_CHARGE_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.DISCHARGE_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.TOTAL_CHARGE_AH));
            legendTable.addView(createLegendRow(HistorySeriesType.CONSUMPTION_AH));
        }
        legendTable.requestLayout();
        final Button okButton = popupView.findViewById(ViewIds.legendOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                legendPopup.dismiss();
            }
        });
        final View anchorView = getActivity().findViewById(ViewIds.graphView);
        // showAsDropDown places the popup below the anchor. Shifting it up by the anchor height
        // lines it up with the top of the graph, 100 px in from the left.
        legendPopup.showAsDropDown(anchorView, 100, -anchorView.getHeight());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        FileLogger.debugFormat("HistoryFragment", String.format("onOptionsItemSelected() - MenuItem=%s", item.getTitle()));
        // The legend item toggles: a tap while the popup is showing closes it instead of building
        // another.
        if (item.getItemId() == ViewIds.menuLegend) {
            if ((legendPopup != null) && legendPopup.isShowing()) {
                legendPopup.dismiss();
            } else {
                showLegendPopup();
            }
        }
        // Every item, including the legend item, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        FileLogger.debugFormat("HistoryFragment", "onPause()");
        // Closes the popup so it does not stay open while the fragment is paused.
        if (legendPopup != null) {
            legendPopup.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        FileLogger.debugFormat("HistoryFragment", "onStart() - ");
        // These views must be looked up before readHistoryEntries, which sets their visibility.
        graphContainer = getView().findViewById(ViewIds.graphView);
        emptyTextView = getView().findViewById(ViewIds.emptyHistoryText);
        readHistoryEntries();
        // The null check prevents a second registration. onStop unregisters and resets the field so
        // the next call registers again.
        if (receiver == null) {
            receiver = new HistoryBroadcastReceiver(this);
            // Registered with a permission string, so only senders holding that permission reach
            // this receiver.
            getContext().registerReceiver(receiver, createIntentFilter(),
                    getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        FileLogger.debugFormat("HistoryFragment", "onStop() - ");
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }


    /**
     * Live status updates only log here; the chart changes only when the history is read again.
     */
    @Override
    protected void updateView(final DeviceStatus solarStatus) {
        FileLogger.debugFormat("HistoryFragment", "updateView() - ");
    }

    @Override
    public void onHistoryReadStarted() {
        FileLogger.debugFormat("HistoryFragment", "processReadStarted() - ");
        Toast.makeText(getContext(), StringRes.historyReadStarted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHistoryReadFinished() {
        FileLogger.debugFormat("HistoryFragment", "processReadFinished() - ");
        Toast.makeText(getContext(), StringRes.historyReadFinished, Toast.LENGTH_LONG).show();
        // The menu is rebuilt after the reload because onCreateOptionsMenu decides whether the
        // legend item shows and calls createGraphView, which redraws the chart from the new
        // entries.
        readHistoryEntries();
        getActivity().invalidateOptionsMenu();

    }

    protected void createGraphView() {
        FileLogger.debugFormat("HistoryFragment", "createGraphView() - ");
        // Dates are captured first, so the x label formatter maps indexes to the entries of this
        // build.
        dates = new ArrayList<>(historyEntries.keySet());

        GraphView graphView = getActivity().findViewById(ViewIds.graphView);
        // Both scales are cleared before series are added again, because this method runs after
        // every reload and every legend toggle.
        graphView.removeAllSeries();
        graphView.setTitle(getString(StringRes.historyGraphTitle, deviceName));
        final com.jjoe64.graphview.SecondScale secondScale = graphView.getSecondScale();
        secondScale.removeAllSeries();

        // The built-in legend stays hidden; the popup legend replaces it.
        graphView.getLegendRenderer().setVisible(false);

        boolean useSecondScale = false;
        // Start values lie outside any expected temperature, so the first temperature series
        // replaces them through min and max.
        double minTemperature = 170;
        double maxTemperature = -170;

        // The types created here, and the device-type condition, must match the rows in
        // showLegendPopup.
        createSeries(HistorySeriesType.SOLAR_CHARGE_WH);
        createSeries(HistorySeriesType.MAX_SOLAR_W);
        createSeries(HistorySeriesType.MAX_SOLAR_A);
        createSeries(HistorySeriesType.MIN_VOLTAGE_V);
        createSeries(HistorySeriesType.MAX_VOLTAGE_V);
        createSeries(HistorySeriesType.SOLAR_CHARGE_TIME);
        if (bleDevice.getDeviceType() == DeviceType.LorreTec) {
            createSeries(HistorySeriesType.SOLAR_CHARGE_AH);
            createSeries(HistorySeriesType.SOC_AH);
            createSeries(HistorySeriesType.MAX_BATTERY_CURRENT_A);
            createSeries(HistorySeriesType.MIN_BATTERY_CURRENT_A);
            createSeries(HistorySeriesType.MAX_SOC_AH);
            createSeries(HistorySeriesType.MIN_SOC_AH);
            createSeries(HistorySeriesType.MAX_TEMPERATURE_C);
            createSeries(HistorySeriesType.MIN_TEMPERATURE_C);
            createSeries(HistorySeriesType.EXTERNAL_CHARGE_AH);
            createSeries(HistorySeriesType.DISCHARGE_AH);
            createSeries(HistorySeriesType.TOTAL_CHARGE_AH);
            createSeries(HistorySeriesType.CONSUMPTION_AH);

        }
        for (HistoryGraphSeries series : seriesArray) {
            if (series != null) {
                // Temperature series go on the second scale and widen its bounds; all other series
                // share the main axis.
                if (series.isTemperatureSeries()) {
                    useSecondScale = true;
                    minTemperature = Math.min(series.getMinValue(), minTemperature);
                    maxTemperature = Math.max(series.getMaxValue(), maxTemperature);
                    secondScale.addSeries(series);
                } else {
                    graphView.addSeries(series);
                }

            }
        }

        final com.jjoe64.graphview.Viewport viewport = graphView.getViewport();
        // The main y axis is fixed at 0 to 15. With 16 vertical labels, the grid lines are one
        // unit apart.
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(0);
        viewport.setMaxY(15);

        viewport.setXAxisBoundsManual(true);
        viewport.setMinX(0);
        // X runs over entry indexes, so n entries span 0 to n-1; for example, 60 entries give 0 to
        // 59.
        viewport.setMaxX(historyEntries.size() - 1);

        // Horizontal zoom is always on; vertical zoom follows the pref_key_scalableY setting,
        // which defaults to off.
        viewport.setScalable(true);

        viewport.setScalableY(defaultPreferences.getBoolean("pref_key_scalableY", false));

        com.jjoe64.graphview.GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
        gridLabelRenderer.setHorizontalAxisTitle(getString(StringRes.dateAxisTitle));
        gridLabelRenderer.setLabelFormatter(xLabelFormatter);
        gridLabelRenderer.setHighlightZeroLines(true);
        gridLabelRenderer.setNumHorizontalLabels(5);
        gridLabelRenderer.setNumVerticalLabels(16);

        if (useSecondScale) {
            // set the bounds of the second scale manually, padded by 10 %
            secondScale.setMinY(minTemperature > 0 ? Math.min(minTemperature, maxTemperature) * 0.9 : Math.min(minTemperature, maxTemperature) * 1.1);

            // The factor flips with the sign so the padding always points outward. Readings from
            // 20 to 30 give bounds of 18 to 33; readings from -10 to 5 give -11 to 5.5.
            secondScale.setMaxY(maxTemperature > 0 ? Math.max(minTemperature, maxTemperature) * 1.1 : Math.max(minTemperature, maxTemperature) * 0.9);

        }

        // Set even when there is no temperature series; it appends the Celsius unit to
        // second-scale labels.
        secondScale.setLabelFormatter(yLabelFormatter);

    }

    /**
     * Loads at most maxEntries entries for this device from the cache. Needs graphContainer and
     * emptyTextView, which onStart looks up first.
     */
    protected void readHistoryEntries() {
        historyEntries = CacheDatabase.getInstance()
                .getHours(deviceAddress, maxEntries);

        FileLogger.debugFormat("HistoryFragment", "readHistoryEntries() - aHistoryEntrySet.size()=" + historyEntries.size());
        // An empty result hides the graph and shows the empty text; otherwise the reverse.
        if (historyEntries.isEmpty()) {
            graphContainer.setVisibility(View.INVISIBLE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            graphContainer.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The arguments must carry the device under this key. Its address selects the cache rows
        // and its display name fills the graph title.
        Bundle bundle = getArguments();
        bleDevice = bundle.getParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE");
        deviceAddress = bleDevice.getAddress();
        deviceName = bleDevice.getDisplayName();
        maxEntries = defaultPreferences.getInt("pref_key_graphMaxEntries2",
                60);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FileLogger.debugFormat("HistoryFragment", "onCreateOptionsMenu()");
        inflater.inflate(MenuIds.history, menu);
        // The legend item only shows when there is history to chart.
        final boolean isEmpty = historyEntries.isEmpty();
        menu.findItem(ViewIds.menuLegend).setVisible(!isEmpty);

        // Because the graph is built here, every menu rebuild, such as after a finished read,
        // redraws the chart.
        createGraphView();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("HistoryFragment", "onCreateView()");
        // If the fragment already has a view, that view is returned instead of inflating a new
        // one.
        final View view = getView();
        if (view != null) {
            FileLogger.debugFormat("HistoryFragment", "onCreateView() - returning already existing View");
            return view;
        }
        // Required for the system to call onCreateOptionsMenu, which is where the graph gets
        // built.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(ChartSettings.historyFragment, container, false);
        FileLogger.debugFormat("HistoryFragment", "onCreateView() - finished");
        return rootView;
    }

    @Override
    protected String getLogTag() {
        return "HistoryFragment";
    }

    /**
     * Legend entry that draws a sample line under its text in the type's color and paint style.
     */
    private static final class SeriesLegendView extends androidx.appcompat.widget.AppCompatCheckedTextView {

        private Paint paint = new Paint();

        public SeriesLegendView(final Context context, final HistorySeriesType type) {
            super(context);
            paint.setColor(type.getColor());
            paint.setStyle(type.getStyle());
            paint.setStrokeWidth(5);
            // The line is 5 px wide, with 12 px dashes and 5 px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{12, 5}, 0));
        }


        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The sample sits 15 px above the bottom edge and ends 50 px before the right edge.
            // FILL types are drawn with drawLine, all others through a Path.
            if (paint.getStyle() == Paint.Style.FILL) {
                canvas.drawLine(0, getHeight() - 15, getWidth() - 50, getHeight() - 15, paint);
            } else {
                Path path = new Path();
                path.moveTo(0, getHeight() - 15);
                path.lineTo(getWidth() - 50, getHeight() - 15);
                canvas.drawPath(path, paint);

            }
        }
    }

    /**
     * Handles taps on legend rows. It flips the check, stores the new state under the type's key,
     * tells the backup service the data changed, and rebuilds the graph.
     */
    private final class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CheckedTextView checkedTextView = (CheckedTextView) view;
            final boolean currentValue = checkedTextView.isChecked();
            checkedTextView.setChecked(!currentValue);
            // The tag is a series if the type was shown before this tap, or the bare type if it
            // was hidden.
            final Object tag = checkedTextView.getTag();
            final HistorySeriesType type;
            final boolean seriesMode = tag instanceof HistoryGraphSeries;
            if (seriesMode) {
                HistoryGraphSeries series = (HistoryGraphSeries) tag;
                type = series.getHistoryType();
            } else {
                type = (HistorySeriesType) tag;
            }

            final SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.putBoolean(type.getKey(), !currentValue);
            editor.apply();

            new BackupManager(getContext()).dataChanged();
            // The rebuild reads the preference written just above, so it must come after apply.
            createGraphView();
            // The tag is swapped to match the new state. A hidden type keeps only its type and
            // title; a newly shown one gets the series createGraphView just built, and that
            // series' axis label.
            if (seriesMode) {
                checkedTextView.setTag(type);
                checkedTextView.setText(getString(type.getTitleRes()));
            } else {
                final HistoryGraphSeries series = seriesArray[type.ordinal()];
                checkedTextView.setTag(series);
                checkedTextView.setText(series.getAxisLabel());
            }
        }
    }
}
