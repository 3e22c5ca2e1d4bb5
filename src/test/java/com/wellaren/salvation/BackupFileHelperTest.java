/*
 * Round-trips the two save files through the app's backup agent: it writes known bytes to each,
 * takes the entities that Launcher.backup produces, deletes the files, then feeds those same
 * entities to a fresh agent's onRestore and checks that the original bytes are back.
 */
package com.wellaren.salvation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

@RunWith(RobolectricTestRunner.class)
public class BackupFileHelperTest {
    @Test
    public void backsUpAndRestoresTheSaves() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File settings = app.getFileStreamPath("Settings.sav"), progress = app.getFileStreamPath("Progress.sav");
        Files.write(settings.toPath(), new byte[] {1, 2});
        Files.write(progress.toPath(), new byte[] {3, 4, 5});
        // The asserts below expect Settings.sav before Progress.sav, each keyed by salvation_data,
        // a colon and the file name, with the file's bytes as data.
        List<BackupDataEntity> entities = Launcher.backup();
        assertEquals("salvation_data:Settings.sav", entities.get(0).key());
        assertArrayEquals(new byte[] {1, 2}, entities.get(0).data());
        assertEquals("salvation_data:Progress.sav", entities.get(1).key());
        assertArrayEquals(new byte[] {3, 4, 5}, entities.get(1).data());
        // Deleting the saves means the final asserts can only pass if the restore rewrote the
        // files, not because the files were left in place.
        settings.delete();
        progress.delete();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        entities.forEach(input::addEntity);
        // The same entities from the backup go in unchanged as restore input, with 1 as the app
        // version and a new state file in the cache directory as the writable state descriptor.
        Robolectric.setupBackupAgent(BackupFileHelper.class).onRestore(input.build(), 1, ParcelFileDescriptor.open(
                new File(app.getCacheDir(), "restore.state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(settings.toPath()));
        assertArrayEquals(new byte[] {3, 4, 5}, Files.readAllBytes(progress.toPath()));
    }
}
