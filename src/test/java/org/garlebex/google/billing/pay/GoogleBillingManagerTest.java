/*
 * Exercises GoogleBillingManager's purchase flows against an in-process Play Store and reads its
 * reports to Unity from the messages that UnityPlayer recorded. Each test resets the store,
 * initialises the manager on a fresh activity and drops earlier messages. A second BillingClient
 * on the same store then checks what the player owns afterwards. A success report carries
 * "productId|orderId" and a failure carries "productId|0".
 */
package org.garlebex.google.billing.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import playstore.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingManagerTest {

    private static final String CONSUMABLE = "cyyj.game.ninjabrawl_0.99";
    private static final String SUBSCRIPTION = "infinite_gas_monthly";

    private Activity activity;

    @Before
    public void setUp() {
        // The store is static, shared state, so resetting it first keeps one test's state out of
        // the next.
        PlayStoreBilling.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleBillingManager.initActivity(activity);
        // The messages are cleared after initActivity, so anything sent while initialising is not
        // counted.
        UnityPlayer.messages.clear();
    }

    /**
     * Every message must target the AndroidIap object. Nothing is cleared here, so each call
     * returns everything sent since setUp.
     */
    private static List<String> messages() {
        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            assertEquals("AndroidIap", message[0]);
            sent.add(message[1] + " " + message[2]);
        }
        return sent;
    }

    @Test
    public void initActivityLoadsAllSevenProductsAndUnpaidFlowsFail() {
        // Without setPaying(true) every flow is refused, yet each of the seven ids still gets a
        // failure report, which shows that all seven were loaded. An unknown id would send
        // nothing.
        String[] ids = {"cyyj.game.ninjabrawl_2.99_1", "cyyj.game.ninjabrawl_4.99", "cyyj.game.ninjabrawl_0.99",
                "cyyj.game.ninjabrawl_2.99", "cyyj.game.ninjabrawl_9.99", "infinite_gas_monthly", "infinite_gas_yearly"};
        List<String> expected = new ArrayList<>();
        for (String id : ids) {
            GoogleBillingManager.pay(id);
            expected.add("CallBackFailForIap " + id + "|0");
        }
        assertEquals(expected, messages());
    }

    @Test
    public void paidConsumableIsDeliveredAndConsumed() {
        PlayStoreBilling.setPaying(true);
        // Two purchases of the same consumable can both succeed only because the first was
        // consumed after delivery.
        GoogleBillingManager.pay(CONSUMABLE);
        GoogleBillingManager.pay(CONSUMABLE);
        List<String> sent = messages();
        assertEquals(2, sent.size());
        for (String message : sent) {
            // The dots are escaped so the id matches literally, and the order id must begin with
            // "GPA.".
            assertTrue(message, message.matches("CallBackForIap " + CONSUMABLE.replace(".", "\\.") + "\\|GPA\\..+"));
        }
        assertTrue(storeClient().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void paidSubscriptionIsDeliveredAcknowledgedAndOwned() {
        PlayStoreBilling.setPaying(true);
        GoogleBillingManager.pay(SUBSCRIPTION);
        // Seen from another client, the subscription is owned exactly once and is acknowledged,
        // not consumed.
        List<Purchase> owned = storeClient().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).isAcknowledged());
        GoogleBillingManager.pay(SUBSCRIPTION);
        // The second pay is refused while the subscription is owned. The first report carries the
        // same order id that the store holds.
        assertEquals(List.of("CallBackForIap " + SUBSCRIPTION + "|" + owned.get(0).getOrderId(),
                "CallBackFailForIap " + SUBSCRIPTION + "|0"), messages());
    }

    @Test
    public void unknownProductStartsNoFlow() {
        // An id outside the loaded products gets no report at all, neither success nor failure.
        GoogleBillingManager.pay("no.such.product");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void addPurchaseDeliversEachOwnedPurchaseOnce() throws Exception {
        PlayStoreBilling.setPaying(true);
        // Purchases made through another client sit in the store undelivered until addPurchase
        // finds them.
        BillingClient other = storeClient();
        for (String sku : new String[]{"cyyj.game.ninjabrawl_4.99", "cyyj.game.ninjabrawl_9.99"}) {
            // The SkuDetails is built from the least JSON the flow reads: the product id and its
            // type.
            SkuDetails details = new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}");
            other.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        }
        // addPurchase reports each owned consumable in purchase order and consumes it, which
        // leaves the store empty afterwards.
        GoogleBillingManager.addPurchase();
        List<String> sent = messages();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).startsWith("CallBackForIap cyyj.game.ninjabrawl_4.99|"));
        assertTrue(sent.get(1).startsWith("CallBackForIap cyyj.game.ninjabrawl_9.99|"));
        assertTrue(other.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void unitySendMessageGoesToAndroidIap() {
        GoogleBillingManager.unitySendMessage("Method", "text");
        assertArrayEquals(new String[]{"AndroidIap", "Method", "text"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void securityRefusesMissingDataBadBase64AndWrongSignature() {
        String data = "{\"orderId\":\"GPA.1\"}";
        // Each case must give a plain false rather than an exception: no data, an empty signature,
        // text that isn't Base64, and a signature that decodes but doesn't match the data.
        assertFalse(Security.verifyPurchase(null, "c2ln"));
        assertFalse(Security.verifyPurchase(data, ""));
        assertFalse(Security.verifyPurchase(data, "!!not base64!!"));
        assertFalse(Security.verifyPurchase(data, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
    }

    /** Another client of the same Play Store, as another app session would have. */
    private BillingClient storeClient() {
        // The listener ignores updates, because this client is only used to buy and to query.
        return BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).enablePendingPurchases().build();
    }
}
