// Stand-in for Android's native file backup, which Robolectric leaves empty: backs up each of the
// helper's files that exists as one entity (key: its name), and restores an entity to its file.
package com.wellaren.salvation;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FileBackupHelper.class)
public class ShadowFileBackupHelper {
    @RealObject private FileBackupHelper realHelper;

    @Implementation
    protected void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        for (String name : ReflectionHelpers.<String[]>getField(realHelper, "mFiles")) {
            File file = new File(filesDir(), name);
            if (!file.exists()) continue;
            byte[] bytes = Files.readAllBytes(file.toPath());
            data.writeEntityHeader(name, bytes.length);
            data.writeEntityData(bytes, bytes.length);
        }
    }

    @Implementation
    protected void restoreEntity(BackupDataInputStream data) throws IOException {
        byte[] bytes = new byte[data.size()];
        data.read(bytes);
        Files.write(new File(filesDir(), data.getKey()).toPath(), bytes);
    }

    private File filesDir() {
        return ReflectionHelpers.getField(realHelper, "mFilesDir");
    }
}
