/*
 * Backs up the app's database file and two SharedPreferences files through the Android backup
 * service, registering one helper per data set in onCreate, each under its own key. getFilesDir is
 * overridden so that the file helper finds the database.
 */
package com.norlarix.myapps.droidwallet.helpers;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class MyBackupHelper extends BackupAgentHelper {
    // Allocate a helper and add it to the backup agent
	@Override
    public void onCreate() {
		Log.d("DW", "onCreate called");
        // This is the file name PreferenceManager uses for the default preferences: the package
        // name plus "_preferences". "preferences" holds the first-run flags.
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this,
				"com.norlarix.myapps.droidwallet_preferences", "preferences");

        FileBackupHelper dbHelper = new FileBackupHelper(this, "MoneyDB");
        
        // Each key prefixes its helper's entries in the backup set, and restore routes data back
        // to helpers by key, so changing a key would leave earlier backups unrestored.
        addHelper(DB_BACKUP, dbHelper);
        addHelper(PREF_BACKUP, prefsHelper);
    }

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
		Log.d("DW", "onBackup Agent.");
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
		Log.d("DW", "onRestore Agent.");
	}
	
    @Override
    public File getFilesDir() {
        // FileBackupHelper resolves its file names relative to getFilesDir, so returning the
        // databases directory makes "MoneyDB" point at the database file rather than at a file
        // under files/.
        File path = getDatabasePath("MoneyDB");
        return path.getParentFile();
    }
    private final String DB_BACKUP = "database_backup";
    private final String PREF_BACKUP = "preferences_backup";
}
