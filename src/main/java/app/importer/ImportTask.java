package app.importer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import app.base.StringRes;
import app.logging.FileLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * This task imports file Data. The task is executed via execute and starts an
 * reader and parser in the background, to ensure no UI is blocked.
 */
public abstract class ImportTask extends
		AsyncTask<Void, Integer, ImportCounters> {

	/** The activity. */
	@SuppressLint("StaticFieldLeak")
	protected Activity activity;

	/** The uri. */
	protected Uri uri;

	/** The date format: the export's date and time columns, joined with a space. */
	public static final DateFormat dateFormat = new SimpleDateFormat(((SimpleDateFormat) ShareTask.dateFormat)
			.toPattern() + " " + ((SimpleDateFormat) ShareTask.timeFormat).toPattern());

	/**
	 * Instantiates a new import task.
	 * 
	 * @param activity
	 *            the activity
	 * @param uri
	 *            the uri
	 */
	public ImportTask(Activity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	/**
	 * Gets the bb header.
	 * 
	 * @param activity
	 *            the activity
	 * @return the bb header
	 */
	protected abstract String getBbHeader(Activity activity);

	protected abstract String getBsHeader(Activity activity);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ImportCounters doInBackground(Void... params) {

		FileLogger.debugFormat("ImportData", String.format(
				"doInBackground() - path from file chooser=%s", uri.getPath()));
		ImportCounters counters = new ImportCounters();

		// The stream comes from the content resolver, so the uri may name any provider, not only a
		// file path. All three readers are closed in reverse order when the block ends, even after
		// an exception.
		try (final InputStream is = activity.getContentResolver()
				.openInputStream(uri);
				final InputStreamReader in = new InputStreamReader(is);
				final BufferedReader bReader = new BufferedReader(in);) {

			// Only the first line is checked for a header. It is trimmed and matched with
			// contains, so surrounding whitespace or extra trailing columns still match.
			String line = bReader.readLine();
			if (line != null)
				line = line.trim();
			String bbHeader = getBbHeader(activity);
			String bsHeader = getBsHeader(activity);

			boolean bbHeaderFound = line != null && line.contains(bbHeader);
			if (bbHeaderFound)
				FileLogger.debugFormat("ImportData",
						"doInBackground() - found BB header");
			// the BS header is only checked when no BB header was found
			boolean bsHeaderFound = !bbHeaderFound && line != null
					&& line.contains(bsHeader);
			if (bsHeaderFound)
				FileLogger.debugFormat("ImportData",
						"doInBackground() - found BS header");

			// without a known header no further line is read
			while ((bbHeaderFound || bsHeaderFound)
					&& (line = bReader.readLine()) != null) {

				if (FileLogger.isVerboseEnabled())
					FileLogger.verbose("ImportData",
							String.format("doInBackground() - line=%s", line));

				counters.incrementLines();

				if (bbHeaderFound)
					try (Scanner scanner = new Scanner(line)) {
						scanner.useDelimiter(";");

						final String name = scanner.next();
						scanner.next();
						// A line written under another date format throws here and is counted
						// as skipped.
						final Date date = readDate(scanner);

						handleBbLine(name, date, scanner, counters);

					} catch (Exception e) {
						counters.incrementSkipped();
						FileLogger.error("ImportData", "doInBackground() - ", e);
					}
				else if (bsHeaderFound)
					try (Scanner scanner = new Scanner(line)) {
						scanner.useDelimiter(";");

						final String name = scanner.next();
						scanner.next();
						final Date date = readDate(scanner);

						handleBsLine(name, date, scanner, counters);

					} catch (Exception e) {
						counters.incrementSkipped();
						FileLogger.debugFormat("ImportData", String.format(
								"doInBackground() - %s", e.getMessage()));
					}

			}

		} catch (FileNotFoundException e1) {
			// Either failure ends the import but still returns the counters gathered so far, so
			// the summary shows partial counts.
			FileLogger.error("ImportData", "doInBackground() - ", e1);
		} catch (IOException e) {
			FileLogger.error("ImportData", "doInBackground() - ", e);
		}

		return counters;
	}

	/**
	 * Reads the date and time columns that the export writes after the address and name.
	 */
	protected Date readDate(Scanner scanner) throws ParseException {
		return dateFormat.parse(scanner.next() + " " + scanner.next());
	}

	protected abstract void handleBbLine(String name, Date date, Scanner scanner,
			ImportCounters counters);

	protected abstract void handleBsLine(String name, Date date, Scanner scanner,
			ImportCounters counters);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ImportCounters counters) {

		// The argument order must match the placeholders in import_summary: errors, skipped,
		// invalid, added.
		String summaryString = activity
				.getString(StringRes.import_summary,
						counters.getErrors(), 
						counters.getSkipped(), 
						counters.getInvalid(), 
						counters.getAdded());
		
		Toast.makeText(activity, summaryString, Toast.LENGTH_LONG).show();

		FileLogger.debugFormat("ImportData", String.format(
				"onPostExecute() - %s", summaryString));
		// Cleared so the finished task no longer holds the activity; the cancel paths below do the
		// same.
		activity = null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		activity = null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
	 */
	@Override
	protected void onCancelled(ImportCounters counters) {
		activity = null;
	}

}
