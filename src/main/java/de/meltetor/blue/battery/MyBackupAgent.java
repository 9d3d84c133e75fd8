/*
 * Backs up the app's default shared-preferences file, named from the package name plus
 * "_preferences", through a single helper registered under the key "preferences".
 */
package de.meltetor.blue.battery;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import app.logging.FileLogger;

public class MyBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate()
    {
        FileLogger.debugFormat("MyBackupAgent", "onCreate()");
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                getApplicationContext().getPackageName() + "_preferences");
        addHelper("preferences", helper);
    }


}
