/*
 * Part of the Play Store billing stand-in (see PlayStoreBilling): under Robolectric, the real
 * BillingClient.Builder builds a client that the stand-in serves. Listed in robolectric.properties.
 */
package playstore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {

    @RealObject
    private BillingClient.Builder builder;

    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        listener = purchasesUpdatedListener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Nothing is checked here; the real build() throws without a listener or a call to
        // enablePendingPurchases().
        return new PlayStoreBilling(listener);
    }
}
