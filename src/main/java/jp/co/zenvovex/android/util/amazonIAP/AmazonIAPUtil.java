/*
 * Receives the Amazon appstore's purchase callbacks and forwards their results to MainActivity,
 * which reports receipts, errors and purchase status to the server. The constructor registers this
 * object, so PurchasingService responses reach it only once it is built. A new purchase is
 * answered in onPurchaseResponse. Receipts still waiting from earlier arrive in
 * onPurchaseUpdatesResponse, which the ALREADY_PURCHASED case and the paging below request.
 */
package jp.co.zenvovex.android.util.amazonIAP;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import jp.co.zenvovex.android.MainActivity;
import jp.co.zenvovex.android.util.MyLog;

/**
 * Amazon in-app purchases of the Amazon build: registers with the appstore and hands each purchase
 * on to the game server through MainActivity, which reports the result to the page.
 */
public class AmazonIAPUtil implements PurchasingListener {

    private final MainActivity mainActivity;

    public AmazonIAPUtil(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // The application context is used for registration, not the activity itself.
        PurchasingService.registerListener(mainActivity.getApplicationContext(), this);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        MyLog.i("nanoha", "amazon onPurchaseResponse:" + response.getRequestStatus());
        // An empty user id is sent when the response carries no user data.
        String userId = response.getUserData() != null ? response.getUserData().getUserId() : "";
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                mainActivity.sendReceiptToServer(userId, receipt.getReceiptId(), "0", "0");
                break;
            case ALREADY_PURCHASED:
                // an unfulfilled purchase comes back through the purchase updates
                PurchasingService.getPurchaseUpdates(false);
                mainActivity.sendPurchaseStatusToServer(MainActivity.PURCHASE_RESULT_FAIL);
                break;
            default:
                // Any other status sends its enum name with the user id, then reports failure to
                // the page.
                mainActivity.sendAmazonPurchaseErrorToServer(userId, response.getRequestStatus().toString());
                mainActivity.sendPurchaseStatusToServer(MainActivity.PURCHASE_RESULT_FAIL);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        MyLog.i("nanoha", "amazon onPurchaseUpdatesResponse:" + response.getRequestStatus());
        // A failed or unsupported updates request is dropped without telling the page.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        String userId = response.getUserData().getUserId();
        for (Receipt receipt : response.getReceipts()) {
            // Canceled receipts are skipped; every other receipt in this page is sent to the
            // server.
            if (!receipt.isCanceled()) {
                mainActivity.sendReceiptToServer(userId, receipt.getReceiptId(), "0", "0");
            }
        }
        if (response.hasMore()) {
            // Passing false continues from the last sync, and the next page comes back through
            // this same method until hasMore() is false.
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
