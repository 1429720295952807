// Stand-in for the Play Store's billing service: answers as the store would for an account that bought nothing.
// Only a test's own call to addOwned(...) gives the account an item; nothing in the app calls it.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;

    private final Map<String, ArrayList<String>> owned = new LinkedHashMap<>();

    /** Test hook: marks sku as bought under type ("inapp" or "subs"), e.g. addOwned("subs", "subscription1"). */
    public synchronized void addOwned(String type, String sku) {
        ArrayList<String> skus = owned.computeIfAbsent(type, t -> new ArrayList<>());
        if (!skus.contains(sku)) {
            skus.add(sku);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String itemType,
            String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        ArrayList<String> skus = owned.get(itemType);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus == null ? new ArrayList<>() : new ArrayList<>(skus));
        return b;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle skusBundle) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return b;
    }
}
