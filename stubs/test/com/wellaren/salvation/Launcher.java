// Start of the app under Robolectric: does the host's and the native game's part.
// Run by the README's start command (mvn -q test -Dtest=Launcher), not by the plain test command.
package com.wellaren.salvation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException, IOException {
        ShadowLog.stream = System.out;
        String saves = System.getProperty("saves");
        if (saves != null) for (String name : new String[] {BackupFileHelper.SettingsSav, BackupFileHelper.ProgressSav}) {
            File save = new File(saves, name);
            if (save.exists()) Files.copy(save.toPath(), RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath());
        }
        Map<String, String> listing = new LinkedHashMap<>();
        for (String product : System.getProperty("products", "").split(","))
            if (product.contains(":")) listing.put(product.split(":")[0], product.split(":")[1]);
        BillingServiceStandIn store = bind(listing);
        ActivityController<GPBilling> controller = Robolectric.buildActivity(GPBilling.class).setup();
        GPBilling activity = controller.get();
        if (!listing.isEmpty()) {
            for (String sku : listing.keySet()) GPBilling.registerProduct(sku);
            GPBilling.registerProduct("");
            for (Map.Entry<String, String> e : listing.entrySet())
                await("game", "transactionCallback 5 " + e.getKey() + " " + e.getValue() + " 0");
            String first = listing.keySet().iterator().next();
            GPBilling.restorePurchases();
            System.out.println("isProductPurchased " + first + ": " + GPBilling.isProductPurchased(first));
            purchase(activity, store, first);
        }
        System.out.println("version " + GPBilling.getVersionString());
        GPBilling.rateGame();
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        activity.FinishMe();
        controller.pause().stop().destroy();
        for (BackupDataEntity entity : backup()) System.out.println("backed up " + entity.key() + ": " + entity.dataSize() + " bytes");
    }

    /** Android's backup manager on dataChanged: runs the app's backup agent; gives what it backed up. */
    static List<BackupDataEntity> backup() throws IOException {
        // Runs the agent at once and in the same process, whereas Android's backup manager, after
        // dataChanged, only schedules a backup and runs the agent later.
        BackupFileHelper agent = Robolectric.setupBackupAgent(BackupFileHelper.class);
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, output, ParcelFileDescriptor.open(new File(agent.getCacheDir(), "backup.state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        return ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
    }

    /** Registers Play's billing stand-in for the intent that GPBilling binds. */
    static BillingServiceStandIn bind(Map<String, String> listing) {
        BillingServiceStandIn store = new BillingServiceStandIn(listing);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** GPBilling's purchase of a product, and Play's purchase screen answering the request that it sent. */
    static ActivityResult purchaseScreen(GPBilling activity, BillingServiceStandIn store, String sku) {
        GPBilling.tryPurchaseProduct(sku);
        RoboIntentSender sent = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        // The screen answers at once with no user step, whereas Play's purchase screen waits for
        // the user before sending a result.
        return store.answer(shadowOf(sent.getPendingIntent()).getSavedIntent());
    }

    /** A purchase run through: Play's purchase screen answers it and GPBilling gets the answer as its activity result. */
    static void purchase(GPBilling activity, BillingServiceStandIn store, String sku) {
        ActivityResult result = purchaseScreen(activity, store, sku);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
    }

    /** Waits, bounded, for a log message; tells whether it came. */
    static boolean await(String tag, String message) throws InterruptedException {
        for (int i = 0; i < 100 && !logged(tag, message); i++) Thread.sleep(50);
        return logged(tag, message);
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}
