/*
 * Tests BillingManager against TestStore, a BillingClient that logs each call and posts most
 * answers to the main looper. Each step therefore calls received() to run the posted answers and
 * collect what Unity was sent. connect() puts the store into the manager before _initialize and
 * then discards the setup message, so each test sees only its own output. The tests cover the
 * connection codes (100 for connected, 200 for lost) and show that a manager that is not ready
 * only reconnects. They also cover price caching, the pay flow and its failure texts, and how
 * owned purchases are kept until they are consumed.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import app.LaunchedPlugin;

public class BillingManagerTest extends LaunchedPlugin {

    /**
     * The test's own store: ready only once it answers a connection with OK, and it answers on the
     * main looper, as the real client does.
     */
    public static class TestStore extends BillingClient {
        /**
         * Posting to the main looper delays every asynchronous answer until the test idles the
         * looper, as received() does.
         */
        public Handler main = new Handler(Looper.getMainLooper());
        public boolean ready;
        /**
         * Records the store methods the manager invoked, in order, for assertions such as the four
         * startConnection calls.
         */
        public List<String> calls = new ArrayList<>();
        /**
         * The response code that each answering method reports; tests switch it to ERROR to reach
         * failure paths.
         */
        public int answer = BillingResponseCode.OK;
        public List<SkuDetails> details = new ArrayList<>();
        public List<Purchase> owned = new ArrayList<>();

        @Override public void startConnection(final BillingClientStateListener listener){
            calls.add("startConnection");
            main.post(() -> {
                // Readiness changes only inside the posted answer, so the store is still not ready
                // until the looper runs.
                ready = answer == BillingResponseCode.OK;
                listener.onBillingSetupFinished(result(answer));
            });
        }
        @Override public boolean isReady(){ return ready; }
        @Override public void endConnection(){ ready = false; }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener){
            calls.add("querySkuDetailsAsync");
            // The list is copied now, so a test that clears details afterwards does not change an
            // answer already posted.
            final List<SkuDetails> answered = new ArrayList<>(details);
            main.post(() -> listener.onSkuDetailsResponse(result(answer), answered));
        }
        @Override public Purchase.PurchasesResult queryPurchases(String skuType){
            calls.add("queryPurchases");
            // The store answers synchronously with whatever the test placed in owned.
            return new Purchase.PurchasesResult(result(answer), owned);
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params){
            calls.add("launchBillingFlow");
            return result(answer);
        }
        @Override public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener){
            calls.add("consumeAsync");
            // Echoes the consumed token so the manager can match it to a kept purchase.
            main.post(() -> listener.onConsumeResponse(result(answer), params.getPurchaseToken()));
        }
        @Override public int getConnectionState(){ return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
        /**
         * The remaining members report FEATURE_NOT_SUPPORTED or never answer.
         */
        @Override public BillingResult isFeatureSupported(String feature){ return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener){}
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener){}
        @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener){}
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener){}
    }

    public static BillingResult result(int code){
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    /**
     * Builds SKU details from store-style JSON; the price string is what _getPrice later returns,
     * e.g. "$0.99".
     */
    public static SkuDetails sku(String id, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + price
                + "\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}");
    }

    /**
     * Only the token and purchaseState vary; the tests show that a state of 0 is reported while 4
     * is not.
     */
    public static Purchase purchase(String token, int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.baisiacd.deletaion\",\"productId\":\"gems_100\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\","
                + "\"obfuscatedAccountId\":\"p1\",\"obfuscatedProfileId\":\"o1\"}", "signature");
    }

    public BillingManager billing;
    /**
     * JUnit creates a new test instance for each test, so every test gets an empty store.
     */
    public TestStore store = new TestStore();

    /**
     * Hands the manager the test's store and connects it.
     */
    @Before
    public void connect(){
        billing = plugin._getSimpleBilling();
        // The client is replaced before _initialize, so the connection goes to the test store.
        billing.billingClient = store;
        billing._initialize();
        received();
    }

    @Test
    public void withoutAStoreTheConnectionIsReportedLost(){
        // A fresh launch gives a manager that keeps its own client instead of TestStore; that
        // setup is reported with code 200.
        launch(activity.getIntent());
        plugin._getSimpleBilling()._initialize();
        assertEquals("UnitySendMessage(GameRoot, OnNative, OnBillingResult#{\"code\":200,\"data\":\"\"})\n", received());
    }

    @Test
    public void setupOkAnswersConnected(){
        billing._uninitialize();
        billing._initialize();
        // An OK setup answer is reported to Unity as code 100.
        assertEquals("UnitySendMessage(GameRoot, OnNative, OnBillingResult#{\"code\":100,\"data\":\"\"})\n", received());
    }

    @Test
    public void callsWhileNotReadyOnlyStartConnecting() throws Exception {
        // endConnection leaves the store not ready, so each of the four calls below only starts a
        // connection.
        billing._uninitialize();
        billing.purchases.add(purchase("token-1", 0));
        store.calls.clear();
        billing._querySkuDetails("[\"gems_100\"]");
        billing._startPay("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gems_100\"}");
        billing._queryPurchases();
        billing._consumeAsync("token-1");
        List<String> connecting = Arrays.asList("startConnection", "startConnection", "startConnection", "startConnection");
        assertEquals(connecting, store.calls);
        // Reads the buffer without idling the looper, so the posted setup answers have not run and
        // nothing has reached Unity yet.
        assertEquals("", unity.toString());
    }

    @Test
    public void detailsGivePricesAndOnlyAnOkAnswerReplacesThem() throws Exception {
        store.details.add(sku("gems_100", "$0.99"));
        billing._querySkuDetails("[\"gems_100\"]");
        received();
        assertEquals("$0.99", billing._getPrice("gems_100"));
        assertEquals("", billing._getPrice("gems_500"));

        store.details.clear();
        store.answer = BillingResponseCode.ERROR;
        // An ERROR answer leaves the cached price untouched.
        billing._querySkuDetails("[\"gems_100\"]");
        received();
        assertEquals("$0.99", billing._getPrice("gems_100"));
        store.answer = BillingResponseCode.OK;
        billing._querySkuDetails("[\"gems_100\"]");
        received();
        // An OK answer with an empty list replaces the cache, so the price becomes "".
        assertEquals("", billing._getPrice("gems_100"));
    }

    @Test
    public void payLaunchesTheFlowAndReportsThePurchase() throws Exception {
        store.details.add(sku("gems_100", "$0.99"));
        billing._querySkuDetails("[\"gems_100\"]");
        received();
        billing._startPay("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gems_100\"}");
        received();
        assertTrue(store.calls.contains("launchBillingFlow"));

        // Invokes the purchase listener directly, as the client would once the flow ends.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("token-1", 0)));
        String message = received();
        // The report merges the store's token and order id with the playerId and orderId from the
        // pay request.
        assertTrue(message, message.contains("OnBillingResult#{\"code\":0,\"glPurchaseToken\":\"token-1\",\"glOrderId\":\"GPA.1\""));
        assertTrue(message, message.contains("\"playerId\":\"p1\",\"orderId\":\"o1\"}"));
    }

    @Test
    public void payFailuresAreReportedWithTheirReason(){
        billing._startPay("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gems_9\"}");
        assertTrue(received().contains("{\"code\":1,\"data\":\"Cant find identifier:gems_9\"}"));
        billing._startPay("{\"playerId\":\"p1\",\"identifier\":\"gems_9\"}");
        // A pay request without an orderId sends nothing to Unity.
        assertEquals("", received());

        // Each non-OK code maps to a fixed text reported after "onPurchasesUpdated: ".
        Object[][] answers = {
                { BillingResponseCode.USER_CANCELED, "User canceled the purchase" },
                { BillingResponseCode.ITEM_ALREADY_OWNED, "The user already owns this item" },
                { BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable" },
                { BillingResponseCode.DEVELOPER_ERROR, "Developer error" },
                { BillingResponseCode.ERROR, "unknow error" } };
        for (Object[] answer : answers) {
            billing.onPurchasesUpdated(result((Integer) answer[0]), null);
            assertTrue(received().contains("{\"code\":1,\"data\":\"onPurchasesUpdated: " + answer[1] + "\"}"));
        }
    }

    @Test
    public void ownedPurchasesAreKeptOnceUntilConsumed() throws Exception {
        store.owned.add(purchase("token-1", 0));
        store.owned.add(purchase("token-2", 4));
        billing._queryPurchases();
        // Queried twice, yet only one purchase is kept, so repeats are not added; the state-4
        // purchase is neither reported nor kept.
        billing._queryPurchases();
        String messages = received();
        assertTrue(messages, messages.contains("\"glPurchaseToken\":\"token-1\""));
        assertTrue(messages, !messages.contains("token-2"));
        assertEquals(1, billing.purchases.size());

        store.answer = BillingResponseCode.ERROR;
        billing._consumeAsync("token-1");
        received();
        // A failed consume keeps the purchase; only an OK answer removes it.
        assertEquals(1, billing.purchases.size());
        store.answer = BillingResponseCode.OK;
        billing._consumeAsync("token-1");
        received();
        assertEquals(0, billing.purchases.size());
    }
}
