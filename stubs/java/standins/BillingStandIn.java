package standins;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Stands in for the store's in-app billing service (API 3) that BillingServiceManager binds with
 * the action "com.android.vending.billing.InAppBillingService.BIND" in package
 * "com.android.vending". It answers unpaid: nothing is owned until a test itself calls
 * {@link #recordPurchase}; a buy intent leads to no store screen, so no purchase ever happens
 * by itself. The purchase check, the trial and every guard of the app stay as they are.
 */
public final class BillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final BillingStandIn INSTANCE = new BillingStandIn();
    private final Map<String, Long> owned = new LinkedHashMap<>();
    private Context context;

    private BillingStandIn() {
    }

    /** Makes bindService for the store's intent connect to this stand-in (Robolectric host). */
    public static void bind(Context context) {
        INSTANCE.context = context.getApplicationContext();
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService"), INSTANCE);
    }

    /** A test's own purchase of a product; the only way anything becomes owned. */
    public static void recordPurchase(String productId) {
        synchronized (INSTANCE.owned) {
            INSTANCE.owned.put(productId, System.currentTimeMillis());
        }
    }

    public static void clearPurchases() {
        synchronized (INSTANCE.owned) {
            INSTANCE.owned.clear();
        }
    }

    private static boolean supported(int apiVersion, String type) {
        // Only API version 3 is accepted here; the store's service also answers later versions.
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) && packageName != null ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type) || packageName == null || sku == null) {
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }
        synchronized (owned) {
            if (owned.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", 7);
                return b;
            }
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE)
                .putExtra("sku", sku).putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
        b.putInt("RESPONSE_CODE", 0);
        // Before bind, BUY_INTENT is null even though the response code is 0; the store always
        // sends a PendingIntent with code 0.
        b.putParcelable("BUY_INTENT", context == null ? null
                : PendingIntent.getActivity(context, sku.hashCode(), buy, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        if (!supported(apiVersion, type) || packageName == null) {
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        synchronized (owned) {
            for (Map.Entry<String, Long> e : owned.entrySet()) {
                try {
                    data.add(new JSONObject().put("orderId", "standin." + e.getValue()).put("packageName", packageName)
                            .put("productId", e.getKey()).put("purchaseTime", e.getValue()).put("purchaseState", 0).toString());
                } catch (JSONException impossible) {
                    continue;
                }
                items.add(e.getKey());
                // Signatures are empty strings here; the store signs each purchase's data.
                signatures.add("");
            }
        }
        // All owned items come in one bundle and continuationToken is ignored; the store may page
        // them with INAPP_CONTINUATION_TOKEN.
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }
}
