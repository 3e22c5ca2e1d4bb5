// Start of the app under Robolectric: does the host's and the native game's part.
// Run by the README's start command (mvn -q test -Dtest=Launcher), not by the plain test command.
package com.wellaren.salvation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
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
            GPBilling.tryPurchaseProduct(first);
            ActivityResult result = purchaseScreen(activity, store);
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    result.getResultCode(), result.getResultData());
        }
        System.out.println("version " + GPBilling.getVersionString());
        GPBilling.rateGame();
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        activity.FinishMe();
        controller.pause().stop().destroy();
    }

    /** Registers Play's billing stand-in for the intent that GPBilling binds. */
    static BillingServiceStandIn bind(Map<String, String> listing) {
        BillingServiceStandIn store = new BillingServiceStandIn(listing);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Play's purchase screen, answering the last request that GPBilling sent. */
    static ActivityResult purchaseScreen(GPBilling activity, BillingServiceStandIn store) {
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        return store.answer(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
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
