package com.wellaren.salvation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;

@RunWith(RobolectricTestRunner.class)
public class GPBillingTest {
    private final GPBilling activity = Robolectric.buildActivity(GPBilling.class).setup().get();

    @Test
    public void versionStringIsTheManifestVersionName() {
        assertEquals("1.0", GPBilling.getVersionString());
    }

    @Test
    public void rateGameOpensTheStorePage() {
        GPBilling.rateGame();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.wellaren.salvation", intent.getDataString());
    }

    @Test
    public void finishMeBacksUpUnbindsAndFinishes() {
        activity.FinishMe();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBackupManager backup = Shadow.extract(new BackupManager(activity));
        assertEquals(1, backup.getDataChangedCount());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(activity.isFinishing());
    }
}
