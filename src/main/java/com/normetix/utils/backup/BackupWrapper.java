/*
 * Keeps one shared BackupManager for the process and forwards dataChanged to it, asking the system
 * to schedule a backup.
 */
package com.normetix.utils.backup;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells the system backup service that the settings changed.
 */
public class BackupWrapper {

	private static BackupWrapper instance;

	private final BackupManager backupManager;

	private BackupWrapper(Context context) {
		backupManager = new BackupManager(context);
	}

	public static synchronized BackupWrapper getInstance(Context context) {
		if (instance == null) {
			// Built from the application context, so the shared instance does not hold the first
			// caller's activity.
			instance = new BackupWrapper(context.getApplicationContext());
		}
		return instance;
	}

	public void dataChanged() {
		backupManager.dataChanged();
	}
}
