/*
 * Stand-in for the store's in-app billing (Google Play Billing): no store is reachable here, so
 * every purchase answers "not paid". Only a test's own call to setAnswerPaid(true) makes it
 * answer "paid".
 */
package com.obbevel.billing;

import android.app.Activity;
import android.util.Log;

public class BillingStandIn {

    private static final String TAG = "BillingStandIn";

    public static final String SKU_HINTS_10 = "hints_10";
    public static final String SKU_HINTS_20_NO_ADS = "hints_20_no_ads";
    public static final String SKU_HINTS_25 = "hints_25";
    public static final String SKU_NO_ADS = "no_ads";

    /** The answer to one purchase flow. */
    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean paid);
    }

    private static volatile boolean answerPaid = false;
    private static volatile String lastSku = null;

    private BillingStandIn() {
    }

    /**
     * For tests only: makes later purchases answer paid (true) or unpaid (false, the default).
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * For tests: the product of the last purchase flow, or null when none was started.
     */
    public static String getLastSku() {
        return lastSku;
    }

    /**
     * Runs the purchase flow for one product and hands the answer to the listener right away.
     */
    public static void launchPurchase(Activity activity, String sku, PurchaseListener listener) {
        lastSku = sku;
        boolean paid = answerPaid;
        Log.i(TAG, "purchase " + sku + " -> " + (paid ? "paid" : "not paid"));
        if (listener != null) {
            listener.onPurchaseResult(sku, paid);
        }
    }
}
