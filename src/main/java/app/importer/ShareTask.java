/*
 * Base for background exports that write a header line plus one line per cached entry to a file
 * and report the count. onPreExecute shows the progress bar, and doInBackground writes headerLine
 * and then the subclass's writeEntries. onProgressUpdate moves the bar using the values passed to
 * publishProgress, and onPostExecute hides it and shows a toast with the count. The finishing and
 * cancelling callbacks all drop the context and progress bar references afterwards.
 */
package app.importer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.base.BleDevice;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.RelayStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class ShareTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Medium-style formats of the default locale, shared by all subclasses for the date and time
     * columns.
     */
    protected static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    protected static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
    @SuppressLint("StaticFieldLeak")
    protected Context context;
    protected final BleDevice batteryInfo;
    protected final File file;
    @SuppressLint("StaticFieldLeak")
    protected ProgressBar progressBar;

    public ShareTask(Context context, BleDevice batteryInfo, File file, ProgressBar progressBar) {
        this.context = context;
        this.batteryInfo = batteryInfo;
        this.file = file;
        this.progressBar = progressBar;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int lines = 0;
        // Creates any missing parent directories first. The file is then overwritten, not
        // appended, because FileWriter is opened with append set to false.
        file.getParentFile().mkdirs();
        try (	FileWriter fileWriter = new FileWriter(file, false);
                 PrintWriter printWriter = new PrintWriter(fileWriter, false)) {
            printWriter.println(headerLine());
            lines = writeEntries(printWriter);
        }
        catch (IOException e) {
            // PrintWriter doesn't throw IOException while writing, so this catches failures in
            // opening the file or closing the FileWriter. The result is then -1, which
            // onPostExecute shows as the count.
            FileLogger.error("ShareData", "onShareTargetSelected() - ", e);
            return -1;
        }
        return lines;
    }

    /**
     * Turns null into an empty field so optional values keep their column: null gives an empty
     * string, and 2 with %d gives 2.
     */
    protected String formatNumber(Number value, String format) {
        return value==null ? "" : String.format(format, value);
    }

    protected String formatRelayStatus(RelayStatus relayStatus, String format) {
        // Writes the relay status's numeric code rather than the object, and an empty field when
        // it is absent.
        return relayStatus==null ? "" : String.format(format, relayStatus.getCode());
    }

    protected abstract String buildFullHeader(Context context);

    protected abstract String buildShortHeader(Context context);

    /**
     * BlueSun gets the short header and LorreTec the full one. Other types get null.
     */
    protected String headerLine() {
        switch (batteryInfo.getDeviceType()) {
            case BlueSun:
                return buildShortHeader(context);
            case LorreTec:
                return buildFullHeader(context);
            default:
                return null;
        }
    }

    protected abstract Integer writeEntries(PrintWriter printWriter);

    /**
     * AsyncTask calls this on cancellation instead of onPostExecute, so no toast is shown.
     */
    @Override
    protected void onCancelled(Integer result) {
        progressBar.setVisibility(View.GONE);
        context = null;
        progressBar = null;
    }

    @Override
    protected void onPostExecute(Integer lines) {
        progressBar.setVisibility(View.GONE);
        String msg = context.getString(StringRes.sharedEntriesMessage,
                lines);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        FileLogger.debugFormat("ShareData", String.format("importData() - %s", msg));
        context = null;
        progressBar = null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is rows done and values[1] is the total, so publishProgress(3, 10) sets max 10
        // and progress 3. The animated setProgress exists only from API 24.
        progressBar.setMax(values[1]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(values[0], true);
        } else {
            progressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));
    }

    @Override
    protected void onCancelled() {
        progressBar.setVisibility(View.GONE);

        context = null;
        progressBar = null;
    }
}
