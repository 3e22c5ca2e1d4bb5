/*
 * Drives the GPBilling activity against BillingServiceStandIn and checks what it does through what
 * it logs under the game and billing tags, the intents it starts, its backup and unbind requests
 * on finish, and its ownership answers. Each test gets a fresh store that lists gold and sword,
 * then an activity that has already gone through setup.
 */
package com.wellaren.salvation;

import static com.wellaren.salvation.Launcher.await;
import static com.wellaren.salvation.Launcher.logged;
import static com.wellaren.salvation.Launcher.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPBillingTest {
    /**
     * This field is declared before the activity on purpose: initializers run in order, so the
     * billing binding is registered before setup starts GPBilling.
     */
    private final BillingServiceStandIn store = Launcher.bind(Map.of("gold", "0.99", "sword", "1.99"));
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
        assertEquals(1, shadowOf(new BackupManager(activity)).getDataChangedCount());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pricesComeForListedProductsOnly() throws InterruptedException {
        GPBilling.registerProduct("gold");
        GPBilling.registerProduct("shield");
        GPBilling.registerProduct("sword");
        // The empty id is registered last. The asserts then expect price callbacks only for gold
        // and sword, then a done message from billing, and nothing for shield, which the store
        // does not list.
        GPBilling.registerProduct("");
        assertTrue(await("game", "transactionCallback 5 gold 0.99 0"));
        assertTrue(await("game", "transactionCallback 5 sword 1.99 0"));
        assertTrue(await("billing", "done"));
        // A callback for shield would carry an empty price, which is why there are two spaces in
        // the message.
        assertFalse(logged("game", "transactionCallback 5 shield  0"));
    }

    @Test
    public void purchaseCompletesOnlyWhenPaidAndIsConsumed() throws InterruptedException {
        // The store starts unpaid, so the purchase screen cancels the request. GPBilling logs that
        // it was not completed and makes no callback for gold.
        purchase(activity, store, "gold");
        assertTrue(logged("billing", "request not completed"));
        assertFalse(logged("game", "transactionCallback 1 gold  0"));
        // Buying gold again works because the canceled attempt left nothing owned in the store.
        store.paid = true;
        purchase(activity, store, "gold");
        assertTrue(logged("game", "transactionCallback 1 gold  0"));
        // After a paid purchase GPBilling consumes it, which removes the token from the store, so
        // ownership of gold then reads 0.
        assertTrue(await("billing", "Successfully consumed gold"));
        assertEquals(0, GPBilling.isProductPurchased("gold"));
    }

    @Test
    public void purchaseDataThatIsNotJsonFails() {
        // Calls onActivityResult directly with purchase data that is a bare word, not a JSON
        // object. The expected callback then has neither product id nor price.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "gold"));
        assertTrue(logged("game", "transactionCallback 0   0"));
    }

    @Test
    public void restoreCallsBackForEachOwnedProductOrFails() {
        store.paid = true;
        // purchaseScreen only makes the store record sword as owned. Its result never reaches
        // GPBilling, so sword is not consumed and is still owned when the restore runs.
        Launcher.purchaseScreen(activity, store, "sword");
        GPBilling.restorePurchases();
        assertTrue(logged("game", "transactionCallback 1 sword  0"));
        assertFalse(logged("game", "transactionCallback 1 gold  0"));
        // Drops the billing service connection, so the next restore is expected to fail with a
        // callback that has no product id.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        GPBilling.restorePurchases();
        assertTrue(logged("game", "transactionCallback 2   0"));
    }

    @Test
    public void isProductPurchasedAnswersFromTheStore() {
        store.paid = true;
        // As in the restore test, sword stays owned because the result is never delivered and so
        // never consumed.
        Launcher.purchaseScreen(activity, store, "sword");
        assertEquals(1, GPBilling.isProductPurchased("sword"));
        assertEquals(0, GPBilling.isProductPurchased("gold"));
    }
}
