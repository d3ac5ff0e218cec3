/*
 * Tracks whether the Pro one-time in-app product is owned through the Google Play Billing Library
 * and reports each state change to the output consumer as JSON. handle() starts a connection on
 * demand or calls refresh(), which loads the product details and then calls queryOwned() to list
 * purchases, acknowledge an unacknowledged one, or launch the purchase flow when a buy was
 * requested. Every billing callback hops to the UI thread through runOnUiThread, so all fields are
 * read and written on one thread. The generation counter tags each refresh, and callbacks whose
 * ticket no longer matches are dropped; close() bumps it and sets closed so that late callbacks do
 * nothing.
 */
package com.dorletix.app;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ProBilling implements BillingClientStateListener {
    /**
     * Product id used both to query details and to pick matching purchases.
     */
    static final String PRODUCT = "dorletix_pro";

    private final Activity activity;
    private final BillingClient client;
    private final Consumer<JSONObject> output;
    /**
     * Tokens whose acknowledgement is still running; a failed add means one is already in
     * progress, so a second acknowledgePurchase for the same token is not sent.
     */
    private final Set<String> acknowledging = new HashSet<>();
    private ProductDetails product;
    /**
     * active means an owned, acknowledged purchase was seen; connecting stops a second
     * startConnection; buyWhenReady holds a buy request until queryOwned decides; purchaseInFlight
     * spans launchBillingFlow to the purchases listener.
     */
    private boolean active, connecting, closed, buyWhenReady, purchaseInFlight;
    /**
     * Raised by every refresh, disconnect and close; async callbacks compare their captured ticket
     * to it and ignore themselves if it moved on.
     */
    private int generation;

    ProBilling(Activity activity, Consumer<JSONObject> output) {
        this.activity = activity;
        this.output = output;
        // Any purchase-flow outcome clears the in-flight and pending-buy flags; success or
        // already-owned triggers a full refresh, so ownership is always decided by queryOwned
        // rather than by the purchases handed to this listener.
        client = BillingClient.newBuilder(activity)
            .setListener((result, purchases) -> activity.runOnUiThread(() -> {
                if (closed) return;
                purchaseInFlight = false;
                buyWhenReady = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) refresh();
                else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) refresh();
                else send(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    ? "Purchase cancelled." : "Google Play could not complete the purchase.");
            }))
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Any action refreshes state; "buyPro" also sets buyWhenReady so that queryOwned launches the
     * flow if nothing is owned, while a buy already in flight only re-sends the current state.
     */
    void handle(String action) {
        if (closed) return;
        if ("buyPro".equals(action)) {
            if (purchaseInFlight) { send(""); return; }
            buyWhenReady = true;
        }
        if (client.isReady()) { refresh(); return; }
        // State is sent at once (available false while not ready) before the connection attempt
        // finishes.
        send("");
        // Only one connection attempt at a time; the flag is cleared by either setup callback.
        if (!connecting) {
            connecting = true;
            client.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(() -> {
            // Cleared before the closed check so the flag never stays stuck.
            connecting = false;
            if (closed) return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) refresh();
            else {
                active = false;
                buyWhenReady = false;
                send("Google Play billing is unavailable. Install from Google Play and try again.");
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        activity.runOnUiThread(() -> {
            connecting = false;
            active = false;
            buyWhenReady = false;
            // Invalidates any query callbacks still pending from the lost connection.
            generation++;
            send("Google Play billing disconnected. Try restoring again.");
        });
    }

    private void refresh() {
        // Captured for both the details query and the ownership query, so the whole refresh is
        // dropped together if a newer one starts.
        final int ticket = ++generation;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP).build()))
            .build();
        client.queryProductDetailsAsync(params, (result, details) -> activity.runOnUiThread(() -> {
            if (closed || ticket != generation) return;
            // Reset first, so a failed or empty query leaves the product null and available false.
            product = null;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                for (ProductDetails candidate : details.getProductDetailsList())
                    if (PRODUCT.equals(candidate.getProductId())
                        && BillingClient.ProductType.INAPP.equals(candidate.getProductType())
                        && candidate.getOneTimePurchaseOfferDetails() != null
                        // Rental offers are skipped; only a permanent one-time offer counts as Pro.
                        && candidate.getOneTimePurchaseOfferDetails().getRentalDetails() == null) {
                        product = candidate;
                        break;
                    }
            // An empty string sends state with no error field.
            send(product == null ? "DorleTix Pro is not yet available for this Google Play account." : "");
            queryOwned(ticket);
        }));
    }

    private void queryOwned(int ticket) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> activity.runOnUiThread(() -> {
                // Acknowledgement callbacks below reuse this same ticket.
                if (closed || ticket != generation) return;
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    active = false;
                    buyWhenReady = false;
                    send("Could not verify Google Play purchases. Try restoring again.");
                    return;
                }
                Purchase owned = null;
                boolean pending = false;
                for (Purchase purchase : purchases) {
                    // Skips purchases for another package, without the Pro product, or with an
                    // empty token.
                    if (!activity.getPackageName().equals(purchase.getPackageName())
                        || !purchase.getProducts().contains(PRODUCT)
                        || purchase.getPurchaseToken().isEmpty()) continue;
                    // Pending marks only a flag; a purchased, unsuspended entry becomes owned, the
                    // last one winning if several match.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isSuspended()) owned = purchase;
                }
                if (owned == null) {
                    active = false;
                    // A pending payment outranks a buy request, so no second purchase is launched
                    // while one awaits confirmation.
                    if (pending) {
                        buyWhenReady = false;
                        send("Your purchase is pending. Pro unlocks when Google Play confirms payment.");
                    }
                    else if (buyWhenReady) launchPurchase();
                    else send("");
                    return;
                }
                // Already owned, so any buy request is dropped.
                buyWhenReady = false;
                if (owned.isAcknowledged()) {
                    active = true;
                    send("");
                    return;
                }
                // Stays inactive until the acknowledgement succeeds and a re-query sees
                // isAcknowledged.
                active = false;
                final String token = owned.getPurchaseToken();
                if (!acknowledging.add(token)) { send(""); return; }
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token).build(), ackResult -> activity.runOnUiThread(() -> {
                        // Removed before the closed check so the set never keeps a finished token.
                        acknowledging.remove(token);
                        if (closed) return;
                        if (ticket != generation) {
                            // A newer query superseded this one; refresh again if the acknowledgement succeeded.
                            if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK && client.isReady()) refresh();
                            return;
                        }
                        // Re-runs the ownership query with the same ticket; if the purchase now
                        // reports acknowledged, active becomes true.
                        if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) queryOwned(ticket);
                        else {
                            active = false;
                            send("Google Play could not confirm this purchase. Try restoring again.");
                        }
                    }));
            }));
    }

    /**
     * Called only from queryOwned after it found no owned or pending purchase; clears buyWhenReady
     * so one request launches at most once.
     */
    private void launchPurchase() {
        buyWhenReady = false;
        if (purchaseInFlight) { send(""); return; }
        // product can be null when refresh found no permanent one-time offer.
        if (product == null || !client.isReady()) { send("DorleTix Pro is not available yet."); return; }
        ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
        BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
        // The offer token is set only when non-empty.
        if (offer.getOfferToken() != null && !offer.getOfferToken().isEmpty()) item.setOfferToken(offer.getOfferToken());
        // Set before launching so a repeat buyPro is deflected; cleared right below on failure,
        // otherwise by the purchases listener.
        purchaseInFlight = true;
        BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(item.build())).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) purchaseInFlight = false;
        // Already owned means a purchase exists that this object has not seen yet, so a refresh
        // picks it up.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) refresh();
        else send(result.getResponseCode() == BillingClient.BillingResponseCode.OK
            ? "" : "Google Play could not open the purchase screen.");
    }

    /**
     * available needs both a ready client and a product; a non-null product always has a one-time
     * offer because refresh accepts only such candidates, so the price lookup reads it directly.
     * JSON failures are swallowed and nothing is sent.
     */
    private void send(String error) {
        if (closed) return;
        try {
            JSONObject state = new JSONObject();
            state.put("active", active);
            state.put("available", client.isReady() && product != null);
            state.put("price", product == null ? "" : product.getOneTimePurchaseOfferDetails().getFormattedPrice());
            if (!error.isEmpty()) state.put("error", error);
            output.accept(state);
        } catch (Exception ignored) {}
    }

    /**
     * closed stops send and every callback; the generation bump drops queries still running.
     */
    void close() {
        closed = true;
        generation++;
        client.endConnection();
    }
}
