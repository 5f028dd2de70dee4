/*
 * Tests purchases through Google Play billing and the Amazon appstore on MainActivityWebView, plus
 * the push token. The tests call the activity's billing callbacks (onPurchasesUpdated, the consume
 * and query listeners) and the appstore listener directly. They then check the requests the test
 * server got, the receipt set saved under KEY_NEED_SEND_RECEIPTS and the result code the page got:
 * 1001 for a successful server answer, 1020 with Play Points, 1000 when the server gives no
 * success, and 1002 when the store fails or the user cancels. Each test builds its own page, and
 * stop resets the static Amazon flag so it does not leak into later tests.
 */
package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.util.Util;
import jp.co.zenvovex.android.util.ZenvovexConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Purchases and the push token. No store is on this machine: where the billing library or the
 * appstore would report a purchase, the test reports it, as only a test may.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestSupport.RecordingWebView.class, AppTestSupport.RecordingAnalytics.class},
        instrumentedPackages = "com.google.firebase.analytics")
public class PurchasesTest {

    // purchaseToken token-1 matches the token passed to the consume listener, and orderId GPA.1 is
    // expected in the Adjust package.
    private static final String RECEIPT_JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"jp.co.zenvovex.android\","
            + "\"productId\":\"coin_120\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
    // Built inside each test rather than in a @Before method, because the Amazon test must set its
    // flag before login.
    private GamePage page;

    @After
    public void stop() {
        ZenvovexConfig.IS_AMAZON_VERSION = false;
        page.server.stop();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private Set<String> savedReceipts() {
        // Each saved entry is the signature, then ten @ characters, then the receipt JSON.
        return Util.getValueSet(page.activity, "KEY_NEED_SEND_RECEIPTS");
    }

    @Test
    public void purchaseWithoutAStoreAnswersTheInitFailureOrTheWaitingReceipts() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // Waits until billing setup has reported BILLING_UNAVAILABLE, so the purchase below takes
        // the setup-failure path.
        AppTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("nanoha").stream()
                .anyMatch(l -> l.msg.equals("onBillingSetupFinished:" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)), 10000);
        page.open("nogikoijs://purchase?coin_120");
        assertEquals("Error: 申し訳ございません、課金システム初期化失敗しました。", AppTestSupport.latestAlertMessage());

        // With a receipt still waiting to be sent, the same command answers Native.purchaseError()
        // instead of the alert.
        Util.addNeedSendReceipt(page.activity, "sig@@@@@@@@@@" + RECEIPT_JSON);
        page.open("nogikoijs://purchase?coin_120");
        assertTrue(page.scripts().contains("Native.purchaseError();"));
    }

    /** The billing library reports the purchase and its consumption; the product was priced at 120 JPY. */
    private void reportPurchase() throws Exception {
        // These price fields are sent as price_amount_micros and price_currency_code; 120000000
        // micros is 120 JPY.
        page.activity.item_price_amount_micros = "120000000";
        page.activity.item_price_currency_code = "JPY";
        // The reported purchase is saved as an unsent receipt before anything is sent, so exactly
        // one entry exists here.
        page.activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(new Purchase(RECEIPT_JSON, "signature-1")));
        assertEquals(Set.of("signature-1@@@@@@@@@@" + RECEIPT_JSON), savedReceipts());
        // A successful consume with token-1 lets the receipt be sent to the server.
        page.activity.mConsumeResponseListener.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "token-1");
    }

    @Test
    public void reportedPurchaseIsSentToTheServerAndItsAnswerToThePage() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // The firebase_event list in the answer is expected to be logged to analytics as the event
        // purchase.
        page.server.answer("/api/google_purchase_result", 200,
                "{\"success\":true,\"firebase_event\":[{\"event_name\":\"purchase\",\"params\":{\"master_id\":\"2152\"}}]}");
        reportPurchase();
        page.waitForScript("Native.purchaseResult(1001)");
        var sent = page.server.requests("/api/google_purchase_result").get(0);
        // The receipt travels URL-encoded, so it is decoded before it is compared.
        assertEquals(RECEIPT_JSON, java.net.URLDecoder.decode(sent.param("receipt"), "UTF-8"));
        assertEquals("signature-1", sent.param("signature"));
        assertEquals("120000000", sent.param("price_amount_micros"));
        assertEquals("JPY", sent.param("price_currency_code"));
        // A successful answer removes the saved receipt.
        assertTrue(savedReceipts().isEmpty());
        assertTrue(AppTestSupport.RecordingAnalytics.received.contains("event purchase {master_id=2152}"));
        // The Adjust revenue 120.00000 is 120000000 micros divided by 1,000,000.
        AppTestSupport.waitForAdjustPackages("jajjh8", "revenue", "120.00000", "GPA.1");

        // An answer with is_google_play_points set to 1 gives 1020 instead of 1001.
        page.server.answer("/api/google_purchase_result", 200, "{\"success\":true,\"is_google_play_points\":1}");
        reportPurchase();
        page.waitForScript("Native.purchaseResult(1020)");
    }

    @Test
    public void purchaseFailuresAnswerTheirCodes() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // the stand-in cannot verify a receipt: no success in its answer
        reportPurchase();
        // Without success in the answer the page gets 1000, and the receipt stays saved for a
        // later resend.
        page.waitForScript("Native.purchaseResult(1000)");
        assertEquals(1, savedReceipts().size());

        page.scripts().clear();
        // A 500 status also gives 1000.
        page.server.answer("/api/google_purchase_result", 500, "");
        reportPurchase();
        page.waitForScript("Native.purchaseResult(1000)");

        // the store fails to consume the purchase
        page.scripts().clear();
        page.activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(new Purchase(RECEIPT_JSON, "signature-1")));
        // A failed consume gives 1002.
        page.activity.mConsumeResponseListener.onConsumeResponse(result(BillingClient.BillingResponseCode.ERROR), "token-1");
        page.waitForScript("Native.purchaseResult(1002)");

        page.scripts().clear();
        // A cancelled purchase or a store error comes with a null list and also gives 1002.
        page.activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        page.waitForScript("Native.purchaseResult(1002)");
        page.scripts().clear();
        page.activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        page.waitForScript("Native.purchaseResult(1002)");

        // already owned: the owned purchases are queried and consumed
        Util.saveValueSet(page.activity, "KEY_NEED_SEND_RECEIPTS", Set.of());
        page.scripts().clear();
        // ITEM_ALREADY_OWNED answers 1002 at once; the owned purchases are then handled when the
        // query listener is called.
        page.activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        page.waitForScript("Native.purchaseResult(1002)");
        page.activity.mPurchaseResponseListener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK),
                List.of(new Purchase(RECEIPT_JSON, "signature-1")));
        assertEquals(1, savedReceipts().size());
        // googleIapDataMap is keyed by purchase token, with the signature first in its list.
        assertEquals("signature-1", page.activity.googleIapDataMap.get("token-1").get(0));
    }

    @Test
    public void unsentReceiptsAreSentAgainThenAbandoned() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        Util.addNeedSendReceipt(page.activity, "signature-1@@@@@@@@@@" + RECEIPT_JSON);
        // Once loading finishes and 3 s pass, the saved receipt is sent again, and the checked
        // count goes to 1.
        page.finishLoad();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.waitForRequest("/api/google_purchase_result");
        assertEquals(1, Util.getReceiptCheckedCount(page.activity));

        // With the count at 3, the next resume sends the receipt to google_purchase_error instead;
        // a failed answer keeps it.
        Util.setReceiptCheckedCount(page.activity, 3);
        page.server.answer("/api/google_purchase_error", 200, "{\"result\":\"failed\"}");
        page.controller.pause().stop().restart().resume();
        page.waitForRequest("/api/google_purchase_error");
        assertEquals(1, savedReceipts().size());

        // A success answer drops the receipt and resets the count to 0, and google_purchase_result
        // still has only its first request.
        page.server.answer("/api/google_purchase_error", 200, "{\"result\":\"success\"}");
        page.controller.pause().stop().restart().resume();
        AppTestSupport.idleUntil(() -> page.server.requests("/api/google_purchase_error").size() == 2, 20000);
        AppTestSupport.idleUntil(() -> savedReceipts().isEmpty(), 20000);
        assertEquals(0, Util.getReceiptCheckedCount(page.activity));
        assertEquals(1, page.server.requests("/api/google_purchase_result").size());
    }

    @Test
    public void amazonBuildBuysThroughTheAppstore() throws Exception {
        // Set before login so the page starts in Amazon mode.
        ZenvovexConfig.IS_AMAZON_VERSION = true;
        page = GamePage.loggedIn(MainActivityWebView.class);
        // on resume the purchase updates are asked for; ADM is not supported here, so the FCM token is fetched
        AppTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("Kiwi").stream().anyMatch(l -> l.msg.endsWith("sendGetPurchaseUpdates")), 10000);
        AppTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("nanoha").stream()
                .anyMatch(l -> l.msg.startsWith("Fetching FCM registration token failed")), 20000);
        page.open("nogikoijs://purchase?coin_120");
        AppTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("Kiwi").stream().anyMatch(l -> l.msg.endsWith("sendPurchaseRequest")), 10000);

        // the appstore answers (played here: there is none on this machine)
        java.lang.reflect.Field util = MainActivity.class.getDeclaredField("amazonIAPUtil");
        util.setAccessible(true);
        PurchasingListener appstore = (PurchasingListener) util.get(page.activity);
        // On FAILED, the status name is sent as the receipt to amazon_purchase_error and the page
        // gets 1002.
        appstore.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build());
        page.waitForRequest("/api/amazon_purchase_error");
        assertEquals("FAILED", page.server.requests("/api/amazon_purchase_error").get(0).param("receipt"));
        page.waitForScript("Native.purchaseResult(1002)");

        // On SUCCESSFUL, the Amazon user id is sent as the signature and the receipt id as the
        // receipt.
        PurchaseResponse bought = new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("amazon-user").setMarketplace("JP").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("receipt-9").setSku("coin_120").setProductType(ProductType.CONSUMABLE)
                        .setPurchaseDate(new Date()).build())
                .build();
        page.server.answer("/api/amazon_purchase_result", 200, "{\"success\":true}");
        appstore.onPurchaseResponse(bought);
        page.waitForScript("Native.purchaseResult(1001)");
        var sent = page.server.requests("/api/amazon_purchase_result").get(0);
        assertEquals("amazon-user", sent.param("signature"));
        assertEquals("receipt-9", sent.param("receipt"));
    }

    @Test
    public void pushTokenFailureIsLoggedAndLoginSendsNone() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // After the FCM token fetch fails, nothing is saved, login sends unknown as the token and
        // no n_token request is made.
        AppTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("nanoha").stream()
                .anyMatch(l -> l.msg.startsWith("Fetching FCM registration token failed")), 20000);
        assertNull(Util.getValue(RuntimeEnvironment.getApplication(), "device_token", null));
        assertEquals("unknown", page.server.requests("/api/n_login").get(0).param("token"));
        assertFalse(page.server.requests("/api/n_token").size() > 0);
        // the token is looked for again every 10 s, and sent once there is one
        Util.saveValue(RuntimeEnvironment.getApplication(), "device_token", "fcm-token-2");
        // Once a token is saved, the next 10 s check sends it to n_token.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        page.waitForRequest("/api/n_token");
        assertEquals("fcm-token-2", page.server.requests("/api/n_token").get(0).param("token"));
    }
}
