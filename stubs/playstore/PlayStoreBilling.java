/*
 * Stand-in for the Play Store app's billing service, which the real billing 4.0.0 client talks to
 * on a device: ShadowBillingClientBuilder makes the client's own builder build this one, under
 * Robolectric. It has the details of any product that is asked for, answers a purchase flow unpaid
 * unless a test's own call to setPaying says otherwise, and owns what was bought until it is
 * consumed. Its purchases carry no signature: it can't sign for the plug-in's key.
 */
package playstore;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayStoreBilling extends BillingClient {

    private static boolean paying;
    private static int orderCount;
    /** What the device owns, oldest first, each with its type (INAPP or SUBS). */
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    PlayStoreBilling(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: whether a purchase flow from now on is paid or cancelled. */
    public static synchronized void setPaying(boolean paid) {
        paying = paid;
    }

    /** A test's own call: a device that owns nothing and doesn't pay. */
    public static synchronized void reset() {
        paying = false;
        owned.clear();
        ownedTypes.clear();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // The callback runs before startConnection returns; the real client reports setup only
        // after it binds to the Play Store service.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            // Every SKU gets the same details at 0.99 USD; Play returns only products set up for
            // the app and leaves unknown ones out of the list.
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku).put("price", "$0.99").put("price_amount_micros", 990000)
                        .put("price_currency_code", "USD").toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.zzj().get(0);
        Purchase bought = null;
        int responseCode;
        synchronized (PlayStoreBilling.class) {
            if (owns(details.getSku())) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (!paying) {
                responseCode = BillingResponseCode.USER_CANCELED;
            } else {
                responseCode = BillingResponseCode.OK;
                bought = purchase(activity.getPackageName(), details.getSku(), ++orderCount);
                owned.add(bought);
                ownedTypes.add(details.getType());
            }
        }
        // The listener hears the outcome before launchBillingFlow returns; on a device it comes
        // later, after the user acts on the purchase screen.
        listener.onPurchasesUpdated(result(responseCode), bought == null ? null : Collections.singletonList(bought));
        return result(responseCode == BillingResponseCode.USER_CANCELED ? BillingResponseCode.OK : responseCode);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PlayStoreBilling.class) {
            int i = indexOfToken(params.getPurchaseToken());
            if (i >= 0) {
                owned.remove(i);
                ownedTypes.remove(i);
                responseCode = BillingResponseCode.OK;
            }
        }
        responseListener.onConsumeResponse(result(responseCode), params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // An unacknowledged purchase stays owned here for good; Play refunds and revokes it after
        // three days.
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PlayStoreBilling.class) {
            int i = indexOfToken(params.getPurchaseToken());
            if (i >= 0) {
                try {
                    owned.set(i, new Purchase(new JSONObject(owned.get(i).getOriginalJson())
                            .put("acknowledged", true).toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                responseCode = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(responseCode));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ownedOfType(skuType));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ownedOfType(skuType));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Throws for every feature; the library answers with a BillingResult.
        throw new UnsupportedOperationException("not in the Play Store stand-in");
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener confirmationListener) {
        throw new UnsupportedOperationException("not in the Play Store stand-in");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        throw new UnsupportedOperationException("not in the Play Store stand-in");
    }

    private static synchronized List<Purchase> ownedOfType(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            if (ownedTypes.get(i).equals(skuType)) {
                purchases.add(owned.get(i));
            }
        }
        return purchases;
    }

    private static boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfToken(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static Purchase purchase(String packageName, String sku, int order) {
        try {
            return new Purchase(new JSONObject().put("orderId", "GPA.0000-" + order).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + order).put("acknowledged", false).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
