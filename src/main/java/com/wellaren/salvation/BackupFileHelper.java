package com.wellaren.salvation;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class BackupFileHelper extends BackupAgentHelper {
  // The names of the files to back up
  static final String SettingsSav = "Settings.sav";
  static final String ProgressSav = "Progress.sav";

  // A key to uniquely identify the set of backup data
  static final String FILES_BACKUP_KEY = "salvation_data";

  // Allocate a helper and add it to the backup agent
  @Override
  public void onCreate() {
      FileBackupHelper saveFiles = new FileBackupHelper(this, SettingsSav, ProgressSav);
      addHelper(FILES_BACKUP_KEY, saveFiles);
  }
}
