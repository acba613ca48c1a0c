/*
 * Connects a Unity game to the Play Billing client through static state, so purchases of
 * consumables and subscriptions can be started and their outcome reported back by message.
 * initActivity fills the two id lists, builds the client and connects. A successful setup loads
 * SkuDetails into productArrayMap and refreshes owned purchases, while a failed one reconnects
 * with a doubling delay. pay looks up cached SkuDetails and launches the flow. Results arrive in
 * purchasesUpdatedListener, which routes each purchase by id list to be consumed or acknowledged
 * after Unity is told through unitySendMessage, so pay works only once the SkuDetails replies have
 * filled the map.
 */
package org.garlebex.google.billing.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleBillingManager {

    private static String TAG = "GOOGLE_BILLING";

    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjmQaoo/wOtIsYQrxHdt3HdKsuimg4yhRJfBb4SIRPMCawKhig5sshyDT3hCOQTdDJ1C12pf/I3DlZrKF8oBdIbWoWmkquamGzXnBEMJIW0zWZ+AuwZTXY/P2R67yQF0LuRQ6cyc/05n4PmxQA6SWNHkD/q753i4ejnW9YGDENt1qC5FF5WNsa3zAxwHFm2t+xzq4bL2ybp/ajGEGUqftp8DbM8rjBzrmbddKPGi+BL3LbKX5MPbNMTZjrDrNFaDM1zGjYBZJo2ySwRV8T0jNLYRxa0mNLEMcHJN3qDUkWGFKoBzJ1sVD/lyMKGytIupiCzd158qStlW3gRz7GDdWsQIDAQAB";

    /**
     * Set by initActivity and used both to build the client and to launch the billing flow, so pay
     * needs initActivity to have run first.
     */
    private static Activity mActivity;

    /**
     * Refers to a constant declared below, which compiles because that constant is a compile-time
     * constant. Starts at one second, doubles after each retry and is capped at fifteen minutes.
     */
    private static long reconnectMilliseconds = GoogleBillingManager.RECONNECT_TIMER_START_MILLISECONDS;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    /**
     * Bound to the main looper, so delayed reconnect attempts run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static BillingClient billingClient;

    /**
     * Holds the details for consumables and subscriptions alike. Only the querySkuDetailsAsync
     * callbacks write to it, and only pay reads it.
     */
    private static Map<String, SkuDetails> productArrayMap = new HashMap<>();

    private static boolean isSignature = false;

    /**
     * Overwritten by every pay call, so the failure callbacks report whichever id was requested
     * most recently.
     */
    private static String mProductId; // 购买的id

    private static List<String> productIdList = new ArrayList<>(); // 消耗品商品的id

    private static List<String> subProductIdList = new ArrayList<>();// 订阅商品id

    /**
     * Receives the outcome of every launched billing flow. On OK the purchases go to
     * dealPurchaseList. Cancel, already-owned and developer error each send CallBackFailForIap
     * with "id|0". Any other code is only logged, and Unity gets no message for it.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult , List<Purchase> purchases) {

            switch (billingResult.getResponseCode()){
                case BillingClient.BillingResponseCode.OK:
                    // An OK result with a null list still logs, but nothing is sent to Unity.
                    if(purchases != null){
                        dealPurchaseList(purchases);
                    }
                    Log.i(TAG , "Purchase List Returned from OK response!");
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    unitySendMessage("CallBackFailForIap",mProductId+"|0");
                    Log.i(TAG , "onPurchasesUpdated: User canceled the purchase");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    unitySendMessage("CallBackFailForIap",mProductId+"|0");
                    Log.i(TAG , "onPurchasesUpdated: The user already owns this item:" + (purchases!=null) );
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    unitySendMessage("CallBackFailForIap",mProductId+"|0");
                    Log.e(TAG , "onPurchasesUpdated: Developer error means that Google Play "+
                            "does not recognize the configuration. If you are just getting started, "+
                            "make sure you have configured the application correctly in the Google "+
                            "Play Console. The SKU product ID must match and the APK you "+
                            "are using must be signed with release keys.");
                    break;
                default:
                    Log.d(TAG , "BillingResult ["+billingResult.getResponseCode() + "]: "+billingResult.getDebugMessage());
                    break;
            }
        }
    };

    /**
     * Ties the connection lifecycle to the data loads: a successful setup triggers the SkuDetails
     * load and a purchase refresh, and a failed setup schedules a backoff retry.
     */
    private static BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            Log.i(TAG , "connection onBillingSetupFinished response:"+billingResult.getResponseCode());

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The billing client is ready. You can query purchases here.
                querySkuDetailsAsync();

                refreshPurchasesAsync();
            }else {
                retryBillingServiceConnectionWithExponentialBackoff();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {

            // A disconnect only logs. Only a failed setup triggers the backoff retry.
            Log.i(TAG , "connection onBillingServiceDisconnected  ");
        }
    };


    /**
     * Must run before any other method here, since they all use billingClient. Clearing the lists
     * first keeps a repeated call from adding every id twice. A repeated call also builds a new
     * client that replaces the old one.
     */
    public static void initActivity(Activity mainActivity){

        GoogleBillingManager.mActivity = mainActivity;

        productIdList.clear();
        subProductIdList.clear();

        initProductInfo();
        initSubProductInfo();

        //init the billing client by using enablePendingPurchases()
        billingClient = BillingClient.newBuilder(GoogleBillingManager.mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


        // Asynchronous: products become purchasable only after onBillingSetupFinished reports OK
        // and the SkuDetails replies have arrived.
        billingClient.startConnection(billingClientStateListener);

        Log.i(TAG , "initActivity");
    }


    /**
     * Sends one request per product type, because a SkuDetailsParams carries a single type. An
     * empty id list skips its request entirely.
     */
    public static void querySkuDetailsAsync(){

        Log.i(TAG , "querySkuDetailsAsync");

        if(productIdList.size() > 0){
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build() , new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    /*
                     * array of SkuDetails into Map
                     * with productId (*note: SKU is the ID that registered on Google Play Store UI*)
                     * as the key and SkuDetails object as value
                     * */
                    if(list != null && list.size() > 0){

                        // Stores entries only when every requested id came back. If fewer details
                        // are returned, nothing is stored, and pay cannot find any of those
                        // products.
                        if(list.size() == productIdList.size()){

                            for (int i=0; i < list.size(); i++) {

                                // Pairs the reply with the id list by position, not by each
                                // SkuDetails' own id. With ids [a, b], the first returned entry is
                                // stored under a and the second under b.
                                productArrayMap.put(productIdList.get(i), list.get(i));
                            }
                        }
                    }

                    Log.i(TAG , "onSkuDetailsResponse ："+(list == null ? 0 : list.size()));
                }
            });
        }

        if(subProductIdList.size() > 0){
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subProductIdList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build() , new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    Log.i(TAG , "onSkuDetailsResponse dingyue ："+(list == null ? 0 : list.size()));
                    if(list != null && list.size() > 0){

                        // Same all-or-nothing rule as for consumables. Subscriptions share
                        // productArrayMap, so pay launches either kind through the same lookup.
                        if(list.size() == subProductIdList.size()){

                            for (int i=0; i < list.size(); i++) {

                                productArrayMap.put(subProductIdList.get(i), list.get(i));
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Only starts the purchase UI. The outcome arrives later in purchasesUpdatedListener, not as a
     * return value.
     */
    public static void pay(String productId){

        Log.i(TAG , "pay id:"+productId);

        // Stored before the lookup so that the failure callbacks can name the product.
        mProductId = productId;

        SkuDetails curSkuDetails = null;

        if(productArrayMap != null && productArrayMap.size() > 0){

            Log.i(TAG , "buyProduct productArrayMap:"+productArrayMap.size());
            curSkuDetails = productArrayMap.get(mProductId);
        }

        // When the id is not cached, either because it is unknown or because the details have not
        // loaded yet, only an error is logged and Unity receives no callback.
        if(curSkuDetails != null){

            /*
            assign SkuDetail to BillingFlowParams
             */
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(curSkuDetails)
                    .build();
            /*
            launch Google Play Billing Library's billing flow
             */
            BillingResult response = billingClient.launchBillingFlow(mActivity, billingFlowParams);

            // The launch response code is only logged, so a flow that fails to open gives Unity no
            // message from here.
            Log.e(TAG ," buyProduct response:"+response.getResponseCode());

        } else {

            Log.e(TAG , "商品不存在 buyProduct id:"+productId);
        }
    }

    /**
     * Routes each purchase by its SKUs: a SKU in subProductIdList leads to acknowledgement, and
     * one in productIdList leads to consumption. The purchase is handled once for each listed id
     * it contains, and each handling sends its own delivery message.
     */
    private static void dealPurchaseList(List<Purchase> purchases ){

        for(Purchase purchase:purchases) {

            for(String sub: subProductIdList) {

                // Guards getSkus against null or empty before the contains check.
                if( purchase.getSkus() != null && purchase.getSkus().size() > 0){

                    if(purchase.getSkus().contains(sub)){
                        Log.i(TAG , "onPurchasesUpdated purchases非消耗品:"+purchase.isAcknowledged());
                        handlePurchaseNoConsume(purchase);
                    }
                }
            }

            for(String productId: productIdList) {

                if( purchase.getSkus() != null && purchase.getSkus().size() > 0){

                    if(purchase.getSkus().contains(productId)){
                        Log.i(TAG , "onPurchasesUpdated purchases消耗品:"+purchase.isAcknowledged());
                        handlePurchase(purchase);
                    }
                }
            }
        }
    }

    /**
     * Delivers a consumable purchase to Unity and consumes it.
     */
    private static void handlePurchase(Purchase purchase){

        Log.i(TAG, "purchase succes handle ");

        // 通知 Unity 发放商品
        provideProduct(purchase);

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    Log.i(TAG, "handlePurchase onConsumeResponse");
            }
        };
        // The consume result is only logged. If it is not OK, the purchase stays unconsumed, and
        // addPurchase will find it again.
        billingClient.consumeAsync(params, listener);
    }

    private static void testConsumeByToken(){

        Log.i(TAG, "add 通过token handlePurchase testConsumeByToken");

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken("PURCHASE_TOKEN_PLACEHOLDER")
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    Log.i(TAG, "add 通过token handlePurchase onConsumeResponse");
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Delivers a subscription purchase to Unity and acknowledges it if needed.
     */
    private static void handlePurchaseNoConsume(Purchase purchase){

        Log.i(TAG, "handlePurchaseNoConsume");

        // Delivery to Unity does not depend on the purchase state. Only the acknowledgement below
        // checks it.
        provideProduct(purchase);

        // acknowledge purchased items that are not acknowledged yet
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Skipping purchases that are already acknowledged means the same purchase can be
            // delivered again, for example by a later update, without another acknowledge request.
            if(!purchase.isAcknowledged()){
                AcknowledgePurchaseParams.Builder ackPurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = ackPurchaseParamsBuilder.build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        Log.i(TAG, "handlePurchaseNoConsume onAcknowledgePurchaseResponse");
                    }
                });
            }
        }
    }

    /**
     * Sends one CallBackForIap message per SKU in the form "sku|orderId". A purchase with SKU x
     * and order id y produces "x|y".
     */
    private static void provideProduct(Purchase purchase){
        Log.i(TAG, "provideProduct 发放商品");
        if( purchase.getSkus() != null && purchase.getSkus().size() > 0){
            for (String sku : purchase.getSkus()){
                unitySendMessage("CallBackForIap",sku+"|"+purchase.getOrderId()); // productid|purchase order id
                Log.i(TAG, "purchase succes handle 发放商品 产品id :" + sku);
            }
        }
    }


    /**
     * Calls UnityPlayer.UnitySendMessage by reflection, so this class builds without the Unity
     * library on the compile path. Messages go to the Unity object named AndroidIap.
     */
    public static void unitySendMessage(String method, String msg) {
        try {

            final String UNITY_JAVA_BRIDGE = "AndroidIap";
            final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

            Log.d(TAG, String.format("sendMessage to Unity: object=%s, function=%s, param=%s",
                    UNITY_JAVA_BRIDGE, method, msg));
            Class.forName(UNITY_PLAYER_CLASS).getDeclaredMethod("UnitySendMessage",
                    String.class, String.class, String.class)
                    .invoke(null, UNITY_JAVA_BRIDGE, method, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronously queries owned in-app purchases and runs delivery again for each one in the
     * PURCHASED state. Items not yet consumed therefore trigger CallBackForIap again.
     * Subscriptions are not queried here.
     */
    public static void addPurchase(){

        Log.i(TAG,"GoogleBillingManager addPurchase");

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode = purchasesResult.getResponseCode();
        if(responseCode == BillingClient.BillingResponseCode.OK){
            for(Purchase purchase :purchasesResult.getPurchasesList()){
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {//查询成功没有消耗的商品，同时判断其状态为已完成
                    Log.i(TAG,"addPurchase productId:"+purchase.getPackageName());
                    dealPurchaseList(Collections.singletonList(purchase));
                }
            }
        }
    }


    /**
     * Runs after a successful setup. It queries in-app purchases and subscriptions separately, and
     * both results are only logged and signature-checked. Nothing is delivered, consumed or
     * acknowledged from here.
     */
    private static void refreshPurchasesAsync() {

        Log.d(TAG,"BillingDataSource refreshPurchasesAsync");

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode()
                    != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                processPurchaseList(purchasesList, productIdList);
            }
        });

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
            } else {
                processPurchaseList(purchasesList, subProductIdList);
            }
        });

        // Logged before either callback runs, because both queries are asynchronous.
        Log.d(TAG, "Refreshing purchases started.");
    }


    private static void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                for (final String sku : purchase.getSkus()) {

                    Log.i(TAG, "processPurchaseList sku:" + sku);
                }
                // Only PURCHASED purchases are signature-checked. A failed check is logged and the
                // loop moves on to the next purchase.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG,
                                "Invalid signature on purchase. Check to make sure your " +
                                        "public key is correct.");
                        continue;
                    }
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private static boolean isSignatureValid(Purchase purchase) {
        // The result is also kept in isSignature, so that field always holds the outcome of the
        // latest check.
        isSignature = Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());

        return isSignature;
    }


    /**
     * Schedules a fresh startConnection after the current delay, then doubles the delay for the
     * next failure. The delays run 1000, 2000, 4000 ms and so on. The tenth retry waits 512000 ms,
     * and from the eleventh on each retry waits the 900000 ms cap.
     */
    private static void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> billingClient.startConnection(billingClientStateListener),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * This order is the order querySkuDetailsAsync uses to pair details by position.
     */
    private static void initProductInfo(){

        productIdList.add("cyyj.game.ninjabrawl_2.99_1");
        productIdList.add("cyyj.game.ninjabrawl_4.99");
        productIdList.add("cyyj.game.ninjabrawl_0.99");
        productIdList.add("cyyj.game.ninjabrawl_2.99");
        productIdList.add("cyyj.game.ninjabrawl_9.99");
    }

    /**
     * These are the ids handled as subscriptions: they are acknowledged rather than consumed, and
     * their details are queried with the SUBS type.
     */
    private static void initSubProductInfo(){

        subProductIdList.add("infinite_gas_monthly");
        subProductIdList.add("infinite_gas_yearly");
    }
}
