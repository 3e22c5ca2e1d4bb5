// Stand-in for Google Play's billing service, which is not rebuilt: it answers unpaid, signs nothing, and keeps
// the store listing (product id to price) handed to it and what is owned (product id to token).
package com.wellaren.salvation;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.android.vending.billing.IInAppBillingService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Map<String, String> listing;
    private final Map<String, String> owned = new LinkedHashMap<>();
    boolean paid;

    public BillingServiceStandIn(Map<String, String> listing) {
        this.listing = listing;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (listing.containsKey(sku)) details.add(json(sku, "price", listing.get(sku)));
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!listing.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE", Uri.fromParts("inapp", sku, null));
        Bundle response = response(0);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    /** Play's purchase screen: its answer to the intent that was sent. Unpaid, the purchase is canceled. */
    public synchronized ActivityResult answer(Intent sent) {
        if (!paid) return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        String sku = sent.getData().getSchemeSpecificPart(), token = UUID.randomUUID().toString();
        owned.put(sku, token);
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json(sku, "purchaseToken", token)).putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        owned.forEach((sku, token) -> data.add(json(sku, "purchaseToken", token)));
        Bundle response = response(0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<>(Collections.nCopies(data.size(), "")));
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().remove(purchaseToken) ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }

    private static String json(String sku, String key, String value) {
        // Records here hold productId and one other field only. Play's JSON also carries fields
        // such as type and title for details, and orderId, purchaseTime and purchaseState for
        // purchases.
        return new JSONObject(Map.of("productId", sku, key, value)).toString();
    }
}
