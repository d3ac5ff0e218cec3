/*
 * Tests ProBilling's ownership rules against FakePlay, a BillingClient whose every implemented
 * call answers through its listener before returning. FakePlay is put into ProBilling's private
 * client field by reflection. Each handle call rebuilds the one purchase Play holds from JSON with
 * a chosen state and acknowledgement, sends one action, and returns the last status ProBilling
 * reported. The fields record what Play was asked to do, so tests can check acknowledgements and
 * purchase-screen launches alongside the status.
 */
package com.dorletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ProBilling's ownership rules, with Google Play's answers faked here. */
@RunWith(RobolectricTestRunner.class)
public class ProBillingTest {
  /**
   * Each status JSON that ProBilling reports, in order; handle returns the last one.
   */
  private final List<JSONObject> statuses = new ArrayList<>();
  /**
   * Purchase tokens that ProBilling acknowledged, in call order.
   */
  private final List<String> acknowledged = new ArrayList<>();
  /**
   * Counts launchBillingFlow calls, which stand for opening the purchase screen.
   */
  private int launches;
  /**
   * The purchase Play currently holds. acknowledgePurchase changes it, so any later query sees the
   * purchase as acknowledged.
   */
  private JSONObject purchase;

  private static final BillingResult OK =
      BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

  /** Google Play as it answers for an account holding one Pro purchase; nothing else is called. */
  private final class FakePlay extends BillingClient {
    /**
     * With isReady true and startConnection answering OK at once, ProBilling never has to wait for
     * a connection.
     */
    @Override public boolean isReady() { return true; }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
      // Product details come back OK but with empty lists.
      listener.onProductDetailsResponse(OK, QueryProductDetailsResult.create(List.of(), List.of()));
    }
    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
      try {
        // Builds a fresh Purchase from the current JSON on every query, with an empty signature.
        // The checked exception from parsing is turned into a test failure.
        listener.onQueryPurchasesResponse(OK, List.of(new Purchase(purchase.toString(), "")));
      } catch (Exception e) { throw new AssertionError(e); }
    }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
      acknowledged.add(params.getPurchaseToken());
      // Marks the held purchase acknowledged before answering OK, as Play would record it.
      try { purchase.put("acknowledged", true); } catch (Exception e) { throw new AssertionError(e); }
      listener.onAcknowledgePurchaseResponse(OK);
    }
    /**
     * Counts the launch and reports OK without showing anything.
     */
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { launches++; return OK; }
    @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(OK); }
    @Override public void endConnection() {}
    /**
     * The calls from here on throw, so ProBilling reaching any of them fails the test.
     */
    @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, com.android.billingclient.api.ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity a, com.android.billingclient.api.InAppMessageParams p, com.android.billingclient.api.InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void consumeAsync(com.android.billingclient.api.ConsumeParams p, com.android.billingclient.api.ConsumeResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createBillingProgramReportingDetailsAsync(com.android.billingclient.api.BillingProgramReportingDetailsParams p, com.android.billingclient.api.BillingProgramReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createExternalOfferReportingDetailsAsync(com.android.billingclient.api.ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void getBillingConfigAsync(com.android.billingclient.api.GetBillingConfigParams p, com.android.billingclient.api.BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void isAlternativeBillingOnlyAvailableAsync(com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isBillingProgramAvailableAsync(int program, com.android.billingclient.api.BillingProgramAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isExternalOfferAvailableAsync(com.android.billingclient.api.ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void launchExternalLink(Activity a, com.android.billingclient.api.LaunchExternalLinkParams p, com.android.billingclient.api.LaunchExternalLinkResponseListener l) { throw new UnsupportedOperationException(); }
  }

  /** Asks a ProBilling that talks to FakePlay for action, Google Play holding a purchase in state. */
  private JSONObject handle(String action, int state, boolean acknowledged) throws Exception {
    // A bare activity is enough; its package name goes into the purchase, so the purchase belongs
    // to this app.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    purchase = new JSONObject().put("packageName", activity.getPackageName())
        .put("productId", ProBilling.PRODUCT).put("purchaseToken", "token-1")
        .put("purchaseState", state).put("acknowledged", acknowledged);
    // statuses::add receives every status ProBilling reports.
    ProBilling billing = new ProBilling(activity, statuses::add);
    // The client field is replaced after construction, so every later billing call reaches
    // FakePlay. Renaming the field breaks this lookup.
    Field client = ProBilling.class.getDeclaredField("client");
    client.setAccessible(true);
    client.set(billing, new FakePlay());
    billing.handle(action);
    // The status is read right after handle with no waiting, which works because FakePlay answers
    // before returning.
    return statuses.get(statuses.size() - 1);
  }

  @Test
  public void anOwnedAcknowledgedPurchaseMakesProActive() throws Exception {
    // State 0, already acknowledged: active, with no error.
    JSONObject status = handle("restorePro", 0, true);
    assertTrue(status.getBoolean("active"));
    assertFalse(status.has("error"));
  }

  @Test
  public void aPendingPurchaseOpensNoPurchaseScreen() throws Exception {
    // State 4 gives the pending message, and no purchase screen is launched.
    JSONObject status = handle("buyPro", 4, false);
    assertFalse(status.getBoolean("active"));
    assertEquals("Your purchase is pending. Pro unlocks when Google Play confirms payment.", status.getString("error"));
    assertEquals(0, launches);
  }

  @Test
  public void anUnacknowledgedPurchaseIsAcknowledgedThenActive() throws Exception {
    // State 0, unacknowledged: acknowledged exactly once with its token, then active.
    JSONObject status = handle("restorePro", 0, false);
    assertEquals(List.of("token-1"), acknowledged);
    assertTrue(status.getBoolean("active"));
  }
}
