/*
 * Bridges in-app purchases between native code and the Android billing library. Native code calls
 * the underscore-prefixed methods, while this object receives the library's connection, purchase
 * and SKU-detail callbacks. Every outcome goes back through NativeUtils.sendMessage as an
 * OnBillingResult JSON message carrying one of the four codes. A request method that finds no
 * connection starts connecting and returns without doing the request, so callers wait for the
 * connected code and call again. SKU details must be loaded by _querySkuDetails before _startPay
 * or _getPrice can find a product, and purchases stay in a list until _consumeAsync consumes them
 * by token.
 */
package app.platform;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeUtils;

// 封装Android内购SDK
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * These codes share the "code" field of every OnBillingResult message: 0 and 1 report a
     * purchase or a failure, 100 and 200 report connection state.
     */
    public final int connectedCode = 100;
    public final int disconnectedCode = 200;
    public final int successCode = 0;
    public final int failureCode = 1;

    public Activity activity;
    public BillingClient billingClient;
    public List<String> skuList;           // 商品ID
    /**
     * Filled only by onSkuDetailsResponse and keyed by SKU id; _startPay and _getPrice look
     * products up here.
     */
    public Map<String, SkuDetails> skuDetailsMap;
    /**
     * Kept free of duplicate tokens by handlePurchase; an entry leaves only when its consume
     * succeeds or on _uninitialize.
     */
    public List<Purchase> purchases;       // 已经购买的还未消耗的商品

    /**
     * 构造
     */
    public BillingManager(Activity _activity) {
        activity = _activity;

        // 商品
        skuList = new ArrayList<>();
        skuDetailsMap = new HashMap<>();

        purchases = new ArrayList<>();

        // Registers this object for purchase updates. With pending purchases enabled, such
        // purchases can be delivered, but handlePurchase ignores them until their state is
        // PURCHASED.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
    }

    /**
     * 初始化
     */
    public void _initialize() {
        // When already connected, reports the connected code at once, so callers get the same
        // signal as after a fresh connection.
        if (isBillingReady()) {
            sendResult(connectedCode, "");
            return;
        }

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        NativeUtils.logDebug("BillingClient start connection...");
        // The outcome arrives in onBillingSetupFinished, which reports connected or disconnected.
        billingClient.startConnection(this);
    }

    /**
     * 注销
     */
    public void _uninitialize() {
        // The connection is ended only if ready, but the local caches are cleared either way, so
        // SKU details must be queried again after reconnecting.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }

        skuList.clear();
        skuDetailsMap.clear();
        purchases.clear();
    }

    /**
     * 消耗物品
     *
     * @param purchaseToken 购买凭证
     */
    public void _consumeAsync(String purchaseToken) {
        // Without a connection the consume request is not kept: a connection is started and the
        // caller must repeat the call after the connected code.
        if (!isBillingReady()) {
            _initialize();
            return;
        }

        // Only tokens held in purchases are consumed; an unknown token matches nothing and sends
        // no message.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                // Consume the purchase asynchronously.
                ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String msg) {
                        NativeUtils.logDebug("consumeAsync: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The captured purchase is removed only on success; on failure it
                            // stays in the list so a later call with the same token can retry.
                            purchases.remove(purchase);
                        }
                        else {
                            NativeUtils.logError("consumeAsync failed:" + purchaseToken + ", msg:" + msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * 查询已经购买的商品，但还没有消耗掉的
     */
    public void _queryPurchases() {
        if (!isBillingReady()) {
            // 没有连接就重连
            _initialize();
            return;
        }

        // A synchronous query of in-app purchases the library still holds. Each one goes through
        // handlePurchase, so every owned, unconsumed purchase is reported again with the success
        // code.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (null != result) {
            // This local list shadows the purchases field; the field changes only through
            // handlePurchase.
            List<Purchase> purchases = result.getPurchasesList();
            if (null != purchases) {
                NativeUtils.logDebug("queryPurchases purchases count:" + purchases.size());
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    /**
     * 查询商品信息
     *
     * @param ids json格式
     */
    public void _querySkuDetails(final String ids) {
        if (!isBillingReady()) {
            _initialize();
            return;
        }

        try {
            // ids must be a JSON array such as ["gem_10","gem_50"]; each element becomes a string
            // SKU id.
            JSONArray array = new JSONArray(ids);
            // Clearing first means only the ids of the latest call are requested.
            skuList.clear();
            for (int i = 0; i < array.length(); i++) {
                skuList.add(array.get(i).toString());
            }

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(skuList)
                .build();
            NativeUtils.logDebug("querySkuDetailsAsync:" + skuList.size());
            // Results arrive in onSkuDetailsResponse; a malformed ids string is only logged and
            // sends no message.
            billingClient.querySkuDetailsAsync(params, this);
        } catch (JSONException e) {
            NativeUtils.logError(e.getMessage());
        }
    }

    /**
     * 启动购买
     *
     * @param msg json格式
     */
    public void _startPay(String msg) {
        if (!isBillingReady()) {
            _initialize();
            return;
        }

        try {
            // msg must hold playerId, orderId and identifier. A missing key throws JSONException,
            // which is only logged, so no failure message reaches the caller.
            JSONObject object = new JSONObject(msg);
            final String playerId = object.getString("playerId");
            final String orderId = object.getString("orderId");
            final String identifier = object.getString("identifier");

            // identifier is a SKU id, found only if the latest successful _querySkuDetails
            // returned it.
            final SkuDetails details = skuDetailsMap.get(identifier);
            if (null != details) {
                NativeUtils.logDebug("launchBillingFlow BillingRequest " + identifier + ", " + orderId);
                final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .setObfuscatedAccountId(playerId)
                    .setObfuscatedProfileId(orderId)
                    .build();
                // The flow is launched on the UI thread, and its outcome comes back through
                // onPurchasesUpdated.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
            }
            else {
                NativeUtils.logDebug("Cant find productId:" + identifier);
                sendResult(failureCode, "Cant find identifier:" + identifier);
            }
        } catch (JSONException e) {
            NativeUtils.logError(e.getMessage());
        }
    }

    /**
     * 获取商品价格
     */
    public String _getPrice(String sku) {
        // Returns an empty string both before details are loaded and for an unknown SKU, so the
        // result alone cannot tell these cases apart.
        if (null == skuDetailsMap || skuDetailsMap.isEmpty()) {
            return "";
        }

        SkuDetails details = skuDetailsMap.get(sku);
        if (null != details) {
            return details.getPrice();
        }

        return "";
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only reports the loss. No reconnect starts here; the next request method finds the
        // client not ready and calls _initialize.
        NativeUtils.logDebug("onBillingServiceDisconnected");

        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
        sendResult(disconnectedCode, "");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        NativeUtils.logDebug("onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());

        // Any non-OK setup result is reported with the same disconnected code as a lost
        // connection.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.
            sendResult(connectedCode, "");
        }
        else {
            sendResult(disconnectedCode, "");
        }
    }

    /**
     * 购买已经结束了
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is logged and otherwise ignored, so nothing is sent back.
        if (billingResult == null) {
            NativeUtils.logDebug("onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        NativeUtils.logDebug("onPurchasesUpdated: " + responseCode + " " + billingResult.getDebugMessage());

        // Only OK hands purchases on, and an OK with a null list sends nothing. Every other
        // response sends one failure message whose data is the text logged for that case.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (null != purchases) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                NativeUtils.logDebug("onPurchasesUpdated: User canceled the purchase");
                sendResult(failureCode, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                NativeUtils.logError("onPurchasesUpdated: The user already owns this item");
                sendResult(failureCode, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                NativeUtils.logError("onPurchasesUpdated: Item unavailable");
                sendResult(failureCode, "onPurchasesUpdated: Item unavailable");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                NativeUtils.logError("onPurchasesUpdated: Developer error");
                sendResult(failureCode, "onPurchasesUpdated: Developer error");
                break;
            default:
                NativeUtils.logError("onPurchasesUpdated: unknow error");
                sendResult(failureCode, "onPurchasesUpdated: unknow error");
                break;
        }
    }

    /**
     * 查询商品详情返回
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            NativeUtils.logDebug("onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        NativeUtils.logDebug("onSkuDetailsResponse: " + responseCode + " " + billingResult.getDebugMessage());

        // Non-OK responses leave the previous map untouched and send no message.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK response replaces the whole map, so a SKU absent from this answer can no
                // longer be bought or priced.
                skuDetailsMap.clear();
                if (null != skuDetailsList) {
                    // 查询商品成功
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
                NativeUtils.logDebug("onSkuDetailsResponse: SkuDetails count:" + skuDetailsMap.size());
                break;
            default:
                break;
        }
    }

    public final boolean isBillingReady() {
        return billingClient.isReady();
    }

    /**
     * 商品已经购买完成
     */
    public final void handlePurchase(Purchase purchase) {
        // Pending or other non-purchased states are dropped silently; such a purchase is reported
        // only when a later update delivers it as PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // The same purchase can arrive both from onPurchasesUpdated and from _queryPurchases, so
        // it is stored once per token.
        boolean alreadySaved = false;
        String purchaseToken = purchase.getPurchaseToken();
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                alreadySaved = true;
                break;
            }
        }

        if (!alreadySaved) {
            // 本地进行保存
            purchases.add(purchase);
        }

        // The success message is sent even when the purchase was already saved, so a repeated
        // query reports it again.
        sendPurchaseResult(successCode, purchase);
    }

    /**
     * The message carries the library's token and order id, the raw purchase JSON with its
     * signature, and the ids set by _startPay when present.
     */
    public final void sendPurchaseResult(int code, Purchase purchase) {
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("glPurchaseToken", purchase.getPurchaseToken());
            object.put("glOrderId", purchase.getOrderId());
            object.put("signedData", purchase.getOriginalJson());
            object.put("signature", purchase.getSignature());
            AccountIdentifiers ai = purchase.getAccountIdentifiers();
            // When no account identifiers are attached, playerId and orderId are left out of the
            // message.
            if (null != ai) {
                object.put("playerId", ai.getObfuscatedAccountId());
                object.put("orderId", ai.getObfuscatedProfileId());
            }
            NativeUtils.sendMessage("OnBillingResult", object.toString());
        } catch (JSONException e) {
            NativeUtils.logError(e.getMessage());
        }
    }

    /**
     * Message shape shared by connection states and failures: the code plus a data string, which
     * is empty for connection states.
     */
    public final void sendResult(int code, String data) {
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("data", data);
            NativeUtils.sendMessage("OnBillingResult", object.toString());
        } catch (JSONException e) {
            NativeUtils.logError(e.getMessage());
        }
    }
}
