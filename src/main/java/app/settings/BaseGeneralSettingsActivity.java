/*
 * Hosts a settings screen in an activity with a toolbar. onCreate sets the layout, installs the
 * toolbar as the action bar with Up navigation, and shows the fragment returned by the subclass's
 * createSettingsFragment, handing it the launch intent's extras as arguments. From the options
 * menu, Up acts as Back, and the share item builds a plain-text share intent that attaches each
 * file in the external cache "log" directory through FileProvider. Each attached file gets read
 * access twice: through a flag on the intent and through an explicit grant to every package that
 * can handle it.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.meltetor.bblib.settings.BaseGeneralSettingsFragment;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.MenuIds;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.FileLogger;

import java.io.File;
import java.util.List;

/**
 * En activity med ett PreferenceFragment/ActionBar/toolbar.
 */
public abstract class BaseGeneralSettingsActivity extends AppCompatActivity
{
	/**
	 * Returnerar share-intent.
	 *
	 * @return share-intent
	 */
	private Intent createShareIntent()
	{
		FileLogger.debugFormat("BaseGeneralSettingsActivity", "createShareIntent() - ");
		// The app tag fills the subject and body format strings and also forms the email
		// recipient.
		String tempAppTag = ((BaseApplication) getApplication()).getAppTag();
		String tempText = getString(StringRes.shareText, ((BaseApplication) getApplication()).getAppTag());
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
			.from(this)
			.setType("text/plain")
			.setSubject(getString(StringRes.shareSubject, ((BaseApplication) getApplication()).getAppTag()))
			.setText(tempText)
			.addEmailTo(tempAppTag + "@mail.example");
		// listFiles returns null when the directory is missing or is not a directory; then nothing
		// is attached and the grant loop below is skipped too.
		File[] tempFiles = new File(this.getExternalCacheDir(), "log").listFiles();
		if (tempFiles != null)
		{
			for (File tempFile : tempFiles)
			{
				FileLogger.debugFormat("BaseGeneralSettingsActivity", String.format("createShareIntent() - adding file=%s", tempFile));
				// The authority is the package name plus ".fileprovider"; getUriForFile throws if
				// no matching provider path covers the file, and the same authority is rebuilt for
				// the grants.
				builder.addStream(FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".fileprovider", tempFile));
			}
		}

		// The read flag covers the activity that receives the intent; EXTRA_TEXT is set again to
		// the same body text.
		Intent tempResult = builder
			.getIntent()
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			.putExtra(Intent.EXTRA_TEXT, (CharSequence) tempText);
		// Only activities matching the default category are listed, and each of their packages
		// gets an explicit read grant for every log URI.
		List<ResolveInfo> tempResolvedInfoActivities = this.getPackageManager().queryIntentActivities(tempResult, PackageManager.MATCH_DEFAULT_ONLY);

		if (tempFiles != null)
		{
			for (File tempFile : tempFiles)
			{
				// Give every app that can handle the intent read access to the log file
				Uri tempUriToFile = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".fileprovider", tempFile);
				for (ResolveInfo tempResolvedInfo : tempResolvedInfoActivities)
				{
					String tempPackageName = tempResolvedInfo.activityInfo.packageName;
					this.grantUriPermission(tempPackageName, tempUriToFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					FileLogger.debugFormat("BaseGeneralSettingsActivity", String.format("createShareIntent() - granted permission for file=%s to package=%s", tempFile, tempPackageName));
				}
			}
		}

		return tempResult;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FileLogger.debugFormat("BaseGeneralSettingsActivity", "onCreate() - ");
		super.onCreate(savedInstanceState);

		// The layout must provide the toolbar and the settingsContainer view used below.
		setContentView(LayoutIds.settingsActivity);
		Toolbar tempToolbar = findViewById(ViewIds.toolbar);
		setSupportActionBar(tempToolbar);
		// The action bar is non-null here because the toolbar was just installed as it.
		getSupportActionBar().setTitle(StringRes.settingsTitle);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Display the fragment as the main content.
		Fragment tempMainFragment = createSettingsFragment();
		// A new fragment is created on every onCreate, but it is only added on a first start.
		// After recreation the fragment manager restores the earlier fragment, and this instance
		// goes unused.
		tempMainFragment.setArguments(getIntent().getExtras());
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().replace(ViewIds.settingsContainer, tempMainFragment).commit();
		}
	}

	/**
	 * Skapar fragment som visas i huvudfönstret. Detta bör vara en instans av BaseGeneralSettingsFragment.
	 *
	 * @return Huvudfönstret
	 */
	protected abstract BaseGeneralSettingsFragment createSettingsFragment();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		FileLogger.debugFormat("BaseGeneralSettingsActivity", "onCreateOptionsMenu()");
		getMenuInflater().inflate(MenuIds.generalSettingsMenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Up behaves exactly like the Back button.
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				onBackPressed();
				return true;

			case ViewIds.shareLogItem:
				FileLogger.debugFormat("BaseGeneralSettingsActivity", "onOptionsItemSelected() - share log file selected");
				// A fresh intent is built on each selection, so log files written since the last
				// share are included.
				startActivity(createShareIntent());
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
