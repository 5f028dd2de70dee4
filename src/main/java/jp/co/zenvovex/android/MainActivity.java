package jp.co.zenvovex.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.messaging.ADM;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.zenvovex.android.CustomView.CustomDialog;
import jp.co.zenvovex.android.arView.ARViewActivity;
import jp.co.zenvovex.android.camera.CheckCameraPermissionActivity;
import jp.co.zenvovex.android.manager.DownloadManager;
import jp.co.zenvovex.android.manager.SoundManager;
import jp.co.zenvovex.android.util.AlarmReceiver;
import jp.co.zenvovex.android.util.IntenetUtil;
import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.Util;
import jp.co.zenvovex.android.util.amazonIAP.AmazonIAPUtil;
import jp.co.zenvovex.android.util.twitter.TwitterHelperMethods;
import jp.co.zenvovex.android.util.twitter.TwitterLoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in initializeGoogleIAB, which
 * registers this activity as its listener, delivers the outcome of each launched purchase flow to
 * onPurchasesUpdated.
 */
public abstract class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener{

    /**
     * Loading dialog shown while a tweet is being posted; the Twitter callback in showTweetDialog
     * and the error path of shareToTwitter dismiss it.
     */
    protected AlertDialog mAlertDialog;

    /**
     * Sent as the User-Agent header on every HTTP request this class makes, including login,
     * receipt checks and segment logs; static, so all instances share one value.
     */
    public static String userAgent;
    /**
     * Purchase result codes are inserted unquoted into Native.purchaseResult(...) by
     * handleSendPurchaseStatusToServer, so they must stay plain numeric strings. This one is
     * reported when the receipt check request fails or its response lacks "success".
     */
    public static final String PURCHASE_RESULT_SERVER_CHECK_FAIL = "1000";
    /**
     * Reported after the server accepts a receipt and the response does not mention Google Play
     * Points.
     */
    public static final String PURCHASE_RESULT_SUCCESS = "1001";
    // purchase_result_fail
    public static final String PURCHASE_RESULT_FAIL = "1002";
    /**
     * Reported instead of PURCHASE_RESULT_SUCCESS when the accepted receipt's response text
     * contains "is_google_play_points".
     */
    public static final String PURCHASE_RESULT_SUCCESS_GOOGLE_POINTS = "1020";
    /**
     * Receipt check endpoint, appended to MAIN_URL in sendReceiptToServer; the build flag picks
     * the Amazon or Google path once per instance.
     */
    private String IAP_CHECK_SERVER_URL = ZenvovexConfig.IS_AMAZON_VERSION ? "api/amazon_purchase_result" : "api/google_purchase_result";


    /**
     * Request codes for runtime permission requests, matched in doNext: 3001 for the plain GPS
     * check, 3002 for opening the AR view.
     */
    private static int REQUEST_CODE_CHECK_PERMISSION_BEFOREAR_GPS = 3001,REQUEST_CODE_CHECK_PERMISSION_FOR_ARVIEW = 3002;
    /**
     * REQUEST_TWITTER_LOGIN and REQUEST_GPS_PERMISSION are matched in onActivityResult to resume a
     * share or re-run the GPS check after returning from another screen.
     */
    protected static final int RC_REQUEST = 10001,REQUEST_TWITTER_LOGIN = 10011, REQUEST_GPS_PERMISSION = 10012;
    protected AnimationDrawable touchEffectAnim;

    /**
     * button1 to button6 correspond by position to the comma-separated flags of the setMenuStatus
     * command; initMenuButton leaves 3 to 6 disabled until the page enables them.
     */
    protected ImageButton button1,button2,button3,button4 ,button5,button6;
    protected ConstraintLayout menuView;
    protected TextView talkCountView,gachaMarkView;

    /**
     * lessonSuccessView is toggled by setLessonCampaignDisplay; loginOverlayView is hidden once
     * login succeeds or is skipped; touchEffectView shows the tap animation.
     */
    protected ImageView lessonSuccessView,loginOverlayView,touchEffectView,footerImageView;
    /**
     * talkCountViewNeedShow remembers whether the talk badge should come back when the gacha mark
     * hides; isLoginSuccess gates segment logs and the purchase re-query in onStart;
     * isUseLocalCache is the persisted switch that enables loadImage downloads; iabSetupSuccess is
     * set by the billing connection callbacks and checked by buyProduct.
     */
    protected boolean loadingHomePage,talkCountViewNeedShow, isLoginSuccess, isUseLocalCache, iabSetupSuccess;
    /**
     * Hourly timer that triggers "remain" segment logs; startSegmentLogTimer replaces it and
     * stopSegmentLogTimer cancels and nulls it.
     */
    protected Timer segmentLogTimer;
    /**
     * Target URL of the last openARView command, kept in a field because openARView may run only
     * after an asynchronous permission request returns to doNext.
     */
    protected String openARViewUrl = "";
    /**
     * Filled either from the "userId" intent extra or from the u_id cookie after login; forwarded
     * to new pages by openUrlInNewPage and sent with each segment log.
     */
    private String userId;

    /**
     * arImageUrl holds the URL of a pending arcamera download so downloadCacheFileCallback can
     * tell it apart from ordinary image caching.
     */
    protected String currentBuyProductId, currentBuyProductPayload, arImageUrl;



    protected ProgressDialog progressDialog;
    protected DownloadManager downloadManager;
    private BillingClient billingClient;
    protected SoundManager soundManager;
    /**
     * Maps a Google purchase token to [signature, original JSON], in that order; filled before
     * consume and read by the handler once consume succeeds, then cleared at the start of every
     * buyProduct.
     */
    public Map<String, List<String>> googleIapDataMap = new HashMap<>();
    /**
     * Price of the product being bought, as the micros amount and currency code; buyProduct resets
     * both to "0" before querying details and they travel with the receipt to the server.
     */
    public String item_price_amount_micros,item_price_currency_code;
    private FirebaseAnalytics mFirebaseAnalytics;
    protected BroadcastReceiver mRegistrationBroadcastReceiver, connectionReceiver;
    /**
     * Counts down 1500 ms with 500 ms ticks; only onFinish matters, clearing pressed once the time
     * runs out.
     */
    protected CountDownTimer keyEventTimer;
    /**
     * isHadStop is set in onStop so onStart can tell a return from the background apart from the
     * first start.
     */
    protected boolean pressed = false,isHadStop=false;
    /**
     * Created only in the Amazon build, in onCreate.
     */
    private AmazonIAPUtil amazonIAPUtil;
    /**
     * Self reference used where an inner class or lambda needs the activity, such as
     * launchBillingFlow in the handler and the toasts in overrideUrlLoading.
     */
    private MainActivity mainActivity;

    /**
     * Arguments of the last shareToTwitter call, kept so the share can be repeated after a Twitter
     * login result or after a 401 response.
     */
    protected float tmpLeft, tmpTop, tmpRight, tmpBottom;
    protected String tmpInitialText;

    /**
     * Message codes dispatched by handler; each identifies one action that must run on the main
     * thread or after a delay.
     */
    protected final int MESSAGE_STOP_TOUCH_EFFECT = 100;
    protected final int MESSAGE_CHECK_SEND_TOKEN = 101;
    protected final int MESSAGE_HIDE_PROGRESS = 102;
    protected final int MESSAGE_CHECK_UNSEND_RECEIPT = 103;
    protected final int MESSAGE_SHOW_NETWORK_ALERT_TRUE = 104;
    protected final int MESSAGE_SHOW_NETWORK_ALERT_404 = 105;
    protected final int MESSAGE_SEND_REMAIN_SEGMENTLOG = 106;
    protected final int MESSAGE_SHOW_NETWORK_ERROR = 107;
    protected final int MESSAGE_IAB_BUY_PRODUCT = 108;
    protected final int MESSAGE_IAB_SEND_STATUS_TO_SERVER = 109;
    protected final int MESSAGE_IAB_SEND_RECEIPT_TO_SERVER = 110;

    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Handles the owned in-app purchases returned by queryPurchasesAsync, called after billing
     * setup, on returning from the background and when an item is already owned. Every item in the
     * PURCHASED state is recorded, persisted and consumed exactly as in onPurchasesUpdated; items
     * in any other state and non-OK results are skipped.
     */
    PurchasesResponseListener mPurchaseResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                MyLog.d("nanoha", "Query Purchase finished." + list.size());
                for (int i = 0; i < list.size(); i++) {
                    Purchase purchase = list.get(i);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        String signature = purchase.getSignature();
                        String receipt = purchase.getOriginalJson();

                        // Order matters: the handler reads index 0 as the signature and index 1 as
                        // the receipt JSON.
                        List<String> details = new ArrayList<>();
                        details.add(signature);
                        details.add(receipt);

                        googleIapDataMap.put(purchase.getPurchaseToken(),details);

                        // Persisted before consuming, so if the app stops before the server
                        // confirms, checkAndSendUnhandleReceipts can still resend it.
                        saveReceiptToLocal(purchase.getSignature(),purchase.getOriginalJson());

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // Consuming lets the same product be bought again; the result arrives in
                        // mConsumeResponseListener, which triggers the receipt upload.
                        billingClient.consumeAsync(consumeParams,mConsumeResponseListener);
                    }
                }
            }
        }
    };

    /**
     * Runs when a consume request finishes. On OK it posts the purchase token to the handler,
     * which looks up the saved signature and receipt and uploads them; on any other result the
     * page gets PURCHASE_RESULT_FAIL and the progress dialog is hidden.
     */
    ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            MyLog.d("nanoha", "billing: Consumption finished. Purchase: " + purchaseToken + ", result: "
                    + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                MyLog.d("nanoha", "billing: Consumption successful. Provisioning.");
                // Routed through the handler so the upload starts from the handler's thread with
                // the token as message payload.
                Message msg = new Message();
                msg.what = MESSAGE_IAB_SEND_RECEIPT_TO_SERVER;
                msg.obj = purchaseToken;
                handler.sendMessage(msg);
            } else {
                MyLog.i("nanoha", "billing: Error while consuming: " + billingResult);
                sendPurchaseStatusToServer(PURCHASE_RESULT_FAIL);
                hideProgress();
            }
            MyLog.d("nanoha", "billing: End consumption flow.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored for the inner classes and lambdas that need the activity itself rather than this.
        mainActivity = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Persisted switch set by the setLocalCacheSwitch command; defaults to false, so loadImage
        // does nothing until the page turns caching on.
        isUseLocalCache = Util.getValue(this, "KEY_LOCAL_CACHE_USE_SWITCH",false);

        // Reports one Adjust event each time this activity is created.
        Adjust.trackEvent(new AdjustEvent("v1eskg"));

        // Re-applies the keep-screen-on choice saved by the keepScreenOn command, since window
        // flags do not survive a new activity.
        boolean st = Util.getValue(this,"KEY_KEEP_SCREEN_ON",false);
        if (st){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        downloadManager = DownloadManager.getInstance(this);

        // The Amazon build uses Amazon IAP and ADM push, with initADM falling back to FCM; any
        // other build uses Play Billing and fetches the FCM token on a new thread.
        if(ZenvovexConfig.IS_AMAZON_VERSION){
            amazonIAPUtil = new AmazonIAPUtil(this);
            initADM();
        }else{
            initializeGoogleIAB();
            new Thread(()-> {initGcm();}).start();
        }

        soundManager = SoundManager.getInstance(this);
        soundManager.setMainActivity(this);


        // Only onFinish has an effect: 1500 ms after start it resets pressed to false; the 500 ms
        // ticks only log.
        keyEventTimer = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("nanoha","back key call onTick method");
            }
            @Override
            public void onFinish() {
                pressed = false;
            }
        };

        // Receives the recognition-success broadcast and forwards it to the page; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("sevenfair_recognize_success");

        registerReceiver(broadcastReceiver,filter);

    }

    /**
     * Creates the billing client with this activity as purchase listener and pending purchases
     * enabled, then connects. Only after the OK setup result does iabSetupSuccess become true and
     * the query for still-owned in-app purchases run, so purchases left unconsumed by an earlier
     * session get consumed and uploaded. A disconnect clears the flag, after which buyProduct
     * refuses to start.
     */
    public void initializeGoogleIAB(){
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MyLog.i("nanoha", "onBillingSetupFinished:"+billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    iabSetupSuccess = true;
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    billingClient.queryPurchasesAsync(queryPurchasesParams, mPurchaseResponseListener);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                iabSetupSuccess = false;
            }
        });
    }

    /**
     * Called with the result of a purchase flow started from the handler. Only the first purchase
     * in the list is processed; on OK with a PURCHASED item it is recorded, persisted and
     * consumed, while an item in another state leaves the progress dialog for a later hide.
     * Cancellation, already-owned and all other errors hide the progress dialog and report
     * PURCHASE_RESULT_FAIL to the page.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        MyLog.d("nanoha", "billing: Purchase finished: "+billingResult.getResponseCode()+", purchase: "+list);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(list != null && list.size() > 0){
                Purchase purchase = list.get(0);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String signature = purchase.getSignature();
                    String receipt = purchase.getOriginalJson();

                    List<String> details = new ArrayList<>();
                    details.add(signature);
                    details.add(receipt);

                    googleIapDataMap.put(purchase.getPurchaseToken(),details);

                    saveReceiptToLocal(purchase.getSignature(),purchase.getOriginalJson());

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams,mConsumeResponseListener);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            hideProgress();
            sendPurchaseStatusToServer(PURCHASE_RESULT_FAIL);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Query the purchase to retrieve item info.
            MyLog.i("nanoha", "billing: Already had item, consume it: " + billingResult);
            // Re-querying lets mPurchaseResponseListener consume the owned item and upload its
            // receipt, while this attempt itself is still reported as failed.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    mPurchaseResponseListener);

            sendPurchaseStatusToServer(PURCHASE_RESULT_FAIL);
            hideProgress();
        } else {
            MyLog.i("nanoha", "billing: other error " + billingResult);
            hideProgress();
            sendPurchaseStatusToServer(PURCHASE_RESULT_FAIL);
        }
    }

    /**
     * Confirmation dialog built with the project's CustomDialog: the positive button finishes the
     * activity, the negative one only closes the dialog.
     */
    protected void showFinishAppDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("アプリを終了します\nよろしいですか？");
        builder.setTitle("確認");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Each step looks views up with findViewById, so this must run after the subclass has set its
     * content view.
     */
    protected void initView(){
        initTouchEffect();
        initMenuButton();
        footerImageView = findViewById(R.id.footerImageView);
    }

    /**
     * Swaps the menu bar and the footer image; INVISIBLE rather than GONE keeps the hidden view's
     * space in the layout.
     */
    protected void setMenuBarHidden(boolean hidden){
        if(hidden){
            menuView.setVisibility(View.INVISIBLE);
            footerImageView.setVisibility(View.VISIBLE);
        }else{
            menuView.setVisibility(View.VISIBLE);
            footerImageView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Skips the login request when the intent carries a non-empty "userId" and a non-empty
     * "jumpUrl" on the main site. The id is then written as a u_id cookie both to the persistent
     * store used by the HTTP client and, through synCookies, to the web page, e.g. userId "abc"
     * yields the cookie string "u_id=abc;". Otherwise login runs and userId is refreshed from the
     * login cookies.
     */
    protected void loginOrJumpPage(){
        userId = getIntent().getStringExtra("userId");
        String jumpUrl = getIntent().getStringExtra("jumpUrl");
        String mainUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL);

        if(userId != null && userId.length() > 0 &&
                jumpUrl != null && jumpUrl.length() > 0 &&
                isMainSiteUrl(jumpUrl, mainUrl)){
            PersistentCookieStore myCookieStore =new PersistentCookieStore(this);

            BasicClientCookie u_id = new BasicClientCookie("u_id",userId);
            myCookieStore.addCookie(u_id);

            StringBuffer cookies = new StringBuffer();
            String name = "u_id";
            cookies.append(name).append("=").append(userId).append(";");
            MyLog.d("nanoha", "loginOrJumpPage cookies:" + cookies.toString());
            synCookies(this, mainUrl, cookies.toString());

            if (loginOverlayView != null) {
                loginOverlayView.setVisibility(View.GONE);
            }
            loadUrl(jumpUrl);

        }else{
            login();
        }
    }

    /**
     * Accepts url only if it starts with mainUrl and both parse to the same scheme and host
     * (ignoring case) and the same port. Uri.getPort gives -1 when no port is written, so a port
     * written out on only one side counts as different; a null or empty mainUrl, or one without
     * scheme or host, always gives false.
     */
    private boolean isMainSiteUrl(String url, String mainUrl){
        if(url == null || mainUrl == null || mainUrl.length() == 0){
            return false;
        }
        Uri target = Uri.parse(url);
        Uri main = Uri.parse(mainUrl);
        return url.startsWith(mainUrl)
                && main.getScheme() != null && main.getScheme().equalsIgnoreCase(target.getScheme())
                && main.getHost() != null && main.getHost().equalsIgnoreCase(target.getHost())
                && main.getPort() == target.getPort();
    }

    /**
     * Registers the connectivity receiver once, guarded by the null check. Each connectivity
     * broadcast checks the network on a new thread and, if it is down, posts
     * MESSAGE_SHOW_NETWORK_ERROR so the dialog is built by the handler.
     */
    protected void registNetworkReceiver(){
        if(connectionReceiver == null){
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(!Util.isNetworkConnected(MainActivity.this)){
                                handler.sendEmptyMessage(MESSAGE_SHOW_NETWORK_ERROR);
                            }
                        }
                    }).start();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionReceiver, filter);
        }
    }

    /**
     * The field is not cleared here, so this runs at most once per instance, from onDestroy.
     */
    private void unregistNetworkReceiver(){
        if(connectionReceiver != null){
            unregisterReceiver(connectionReceiver);
        }
    }

    /**
     * Uses ADM only when its class can be loaded and the device reports support. An existing
     * registration id is saved as "device_token" straight away; otherwise registration starts and
     * the id is delivered asynchronously. When ADM is unavailable or unsupported, the FCM token is
     * fetched on a new thread instead; since that fallback sits inside the same try, an exception
     * from the ADM calls is only logged.
     */
    private void initADM(){
        boolean useADM = false;
        try {
            if(checkADMAvailable()){
                ADM adm = new ADM(this);
                if (adm.isSupported()) {
                    useADM = true;
                    if(adm.getRegistrationId() == null){
                        adm.startRegister();
                    }else{
                        Util.saveValue(this.getApplicationContext(),"device_token", adm.getRegistrationId());
                        MyLog.i("nanoha", "initADM getRegistrationId is:"+adm.getRegistrationId());
                    }
                }
            }
            if(!useADM){
                new Thread(()-> {initGcm();}).start();
            }
        }catch (Exception e){
            MyLog.e("nanoha", "initADM error:"+e);
        }
    }

    /**
     * Reflection check: reports whether the ADM class can be loaded at runtime, so ADM objects are
     * only created where the class is present.
     */
    private boolean checkADMAvailable(){
        try
        {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        }
        catch(ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Requests the FCM token asynchronously and stores it under "device_token", the preference
     * that login and checkAndSendDeviceToken read. On failure nothing is stored, so login sends
     * "unknown" and checkAndSendDeviceToken keeps retrying every 10 seconds.
     */
    private void initGcm(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    MyLog.w("nanoha", "Fetching FCM registration token failed:" + task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                Util.saveValue(MainActivity.this.getApplicationContext(),"device_token",token);
                MyLog.d("nanoha", "fcm get token: "+token);
            }
        });
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        // Returns false for any result other than SUCCESS: a resolvable problem shows Google's
        // error dialog, an unresolvable one closes the activity.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                MyLog.i("nanoha", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Places the animated touch effect over each touch on screenView. A touch during a running
     * animation restarts it and replaces the pending stop message, so the effect disappears 400 ms
     * after the last touch. Returning false leaves the event to the views underneath.
     */
    private void initTouchEffect(){
        touchEffectAnim = (AnimationDrawable) ContextCompat.getDrawable(this,R.drawable.touch_effect_anim);

        touchEffectView = findViewById(R.id.touchEffectView);
        touchEffectView.setBackground(touchEffectAnim);

        View screenView = findViewById(R.id.screenView);
        screenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float xx = (int)event.getRawX();
                float yy = (int)event.getRawY();
                // Centres the effect on the touch point, e.g. a 100 px wide view and a touch at
                // (300, 500) put the view at (250, 450); the width is used for both offsets.
                float effectViewWidth = touchEffectView.getWidth()/2.0f;
                touchEffectView.setX((int) (xx-effectViewWidth));
                touchEffectView.setY((int) (yy-effectViewWidth));

                if(!touchEffectAnim.isRunning()){
                    touchEffectView.setVisibility(View.VISIBLE);
                    touchEffectAnim.start();
                    handler.sendEmptyMessageDelayed(MESSAGE_STOP_TOUCH_EFFECT,400);
                }else{
                    touchEffectView.setVisibility(View.VISIBLE);
                    touchEffectAnim.stop();
                    touchEffectAnim.start();
                    handler.removeMessages(MESSAGE_STOP_TOUCH_EFFECT);
                    handler.sendEmptyMessageDelayed(MESSAGE_STOP_TOUCH_EFFECT,400);
                }

                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // Only unregisters when a local receiver has been assigned.
        if(mRegistrationBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Delivers any AR view close result stored while this activity was in the background.
        checkAndSendARViewTriggerBackParam();

        if(ZenvovexConfig.IS_AMAZON_VERSION){
            MyLog.d("nanoha","onResume: getPurchaseUpdates of amazon iap");
            // In the Amazon build, asks the purchasing service for purchase updates with reset
            // false each time the activity resumes.
            PurchasingService.getPurchaseUpdates(false);
        }
        Adjust.onResume();
    }

    /**
     * A logged-in user restarts the hourly timer and logs "continue" on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(isLoginSuccess){
            startSegmentLogTimer();
            sendSegmentLog("continue");
        }

        // Only on a return after onStop: BGM resumes, one pending receipt is resent, and a
        // logged-in Google build re-queries owned purchases so anything bought while away is
        // consumed and uploaded.
        if(isHadStop){
            isHadStop = false;
            soundManager.resumeBgm();
            checkAndSendUnhandleReceipts();
            if(isLoginSuccess){
                if(billingClient != null){
                    MyLog.d("nanoha","onResume: queryPurchasesAsync for google iap");
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            mPurchaseResponseListener);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // The "exit" log goes out before isHadStop is set; sendSegmentLog itself does nothing if
        // login has not succeeded.
        super.onStop();
        stopSegmentLogTimer();
        sendSegmentLog("exit");
        isHadStop = true;
        soundManager.pauseBgm();
    }


    /**
     * Passes the stored value unquoted into Native.arCloseCallback(...), e.g. a stored "1" becomes
     * "Native.arCloseCallback(1);", then clears the preference so it is delivered once.
     */
    private void checkAndSendARViewTriggerBackParam(){
        String triggerBackParam = Util.getValue(this,"KEY_ARVIEW_TRIGGERBACK_PARAM",null);
        if(triggerBackParam != null && triggerBackParam.length() > 0){
            sendJS("Native.arCloseCallback("+triggerBackParam+");");
            Util.saveValue(this,"KEY_ARVIEW_TRIGGERBACK_PARAM",null);
        }
    }

    /**
     * Dispatches every "nogikoijs" URL from the page. Branches use contains and are tested in
     * order, so the first match wins; that is why setAlertTimeWithKey precedes setAlertTime and
     * cancelLocalAlertWithKey precedes cancelLocalAlert, and why bpRestore and lpRestore are
     * tested with a trailing "?" so the Cancel commands do not match them. Arguments are taken by
     * deleting the command prefix, so a command sent without "?" leaves the whole URL as its
     * argument.
     */
    protected void overrideUrlLoading(String url) {
        if(url != null && url.startsWith("nogikoijs")) {
            if(url.contains("nogikoijs://playBGM")){
                String bgmName = url.replace("nogikoijs://playBGM?","");
                if(bgmName != null && bgmName.length() > 0){
                    soundManager.playBgm(bgmName);
                }
            }else if(url.contains("nogikoijs://jumpUrl")){
                // The rest of the URL is opened in an external app as is, without URL decoding.
                String jumpUrl = url.replace("nogikoijs://jumpUrl?","");
                openBrower(jumpUrl);
            }else if(url.contains("nogikoijs://stopBGM")){
                soundManager.stopBgm();
            }else if(url.contains("nogikoijs://volume?bgm")){
                url = url.replace("nogikoijs://volume?bgm?", "");
                try{
                    float volume = Float.valueOf(url);
                    soundManager.setBgmVolume(volume);
                }catch (Exception e){
                    MyLog.e("nanoha","Set bgm volume error:"+e.toString());
                }
            }else if(url.contains("nogikoijs://bpRestore?") || url.contains("nogikoijs://lpRestore?")){
                // Payload "seconds,text,sound" is URL-decoded and then split, so a comma in the
                // text changes the field count and the command is dropped; e.g. "3600,text,se.m4a"
                // schedules the bp or lp notification one hour from now. Parse errors are
                // swallowed.
                String content = "";
                boolean isBpRestore;
                if(url.contains("nogikoijs://bpRestore")){
                    content = url.replace("nogikoijs://bpRestore?","");
                    isBpRestore = true;
                }else{
                    content = url.replace("nogikoijs://lpRestore?","");
                    isBpRestore = false;
                }
                if(content!=null){
                    try {
                        content = URLDecoder.decode(content,"utf-8");
                        String[] param = content.split(",");
                        if(param.length == 3){
                            int intervalSeconds = Integer.parseInt(param[0]);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.add(Calendar.SECOND, intervalSeconds);

                            scheduleLpBpRestoreNotification(calendar,param[1],param[2],isBpRestore);
                        }
                    } catch (Exception e) {
                    }
                }
            }else if(url.contains("nogikoijs://bpRestoreCancel")){
                // Cancels the pending bp restore notification; the lp variant below does the same
                // for lp.
                cancelLpBpRestoreNotification(true);
            }else if(url.contains("nogikoijs://lpRestoreCancel")){
                cancelLpBpRestoreNotification(false);
            }else if(url.contains("nogikoijs://playSE")){
                String res = url.replace("nogikoijs://playSE?","");
                if(res!=null && res.length() > 0){
                    soundManager.playSound(res);
                }
            }else if(url.contains("nogikoijs://playVoice")){
                String res = url.replace("nogikoijs://playVoice?","");
                if(res!=null && res.length() > 0){
                    soundManager.playVoice(res);
                }
            }  else if(url.contains("nogikoijs://stopVoice")){
                // stopVoice runs only when something follows "stopVoice?", though the value itself
                // is not used.
                String res = url.replace("nogikoijs://stopVoice?","");
                if(res!=null && res.length() > 0){
                    soundManager.stopVoice();
                }
            } else if(url.contains("nogikoijs://setSePlay")){
                String res = url.replace("nogikoijs://setSePlay?","");

                // Any value other than "0" counts as on; the setting is only persisted, nothing is
                // played or stopped here.
                boolean isSePlay = true;
                if(res.equals("0")){
                    isSePlay = false;
                }
                Util.saveValue(this,"KEY_SOUND_IS_PLAY",isSePlay);
            }else if(url.contains("nogikoijs://setVoicePlay")){
                String res = url.replace("nogikoijs://setVoicePlay?","");

                boolean isVoicePlay = true;
                if(res.equals("0")){
                    isVoicePlay = false;
                }
                Util.saveValue(this,"KEY_VOICE_IS_PLAY",isVoicePlay);
            }else if(url.contains("nogikoijs://setBgmPlay")){
                String res = url.replace("nogikoijs://setBgmPlay?","");

                // Unlike the sound-effect and voice switches, this one also starts "bgm_main" or
                // stops the BGM immediately.
                boolean isBgmPlay = true;
                if(res.equals("0")){
                    isBgmPlay = false;
                }

                Util.saveValue(this,"KEY_BGM_IS_PLAY",isBgmPlay);
                if(isBgmPlay){
                    soundManager.playBgm("bgm_main");
                }else{
                    soundManager.stopBgm();
                }
            }else if(url.contains("nogikoijs://loadSound")){
                String res = url.replace("nogikoijs://loadSound?","");
                if(res!=null && res.length() > 0){
                    soundManager.loadSound(res);
                }
            } else if(url.contains("nogikoijs://setAlertTimeWithKey")){
                // Payload "HH:mm,message,sound,key" is URL-decoded and must split into exactly
                // four fields; the key names the alarm and, when numeric, also serves as its
                // request code.
                String content = url.replace("nogikoijs://setAlertTimeWithKey?", "");
                MyLog.d("nanoha","setAlertTimeWithKey time:"+content);
                if(content!=null && content.length() > 0){
                    try{
                        content = URLDecoder.decode(content,"utf-8");
                        String[] param = content.split(",");
                        if(param.length == 4){
                            scheduleAlarmTimerNotification(param[0],param[1],param[2],param[3]);
                        }
                    }catch (Exception e){
                    }
                }
            }else if(url.contains("nogikoijs://cancelLocalAlertWithKey")){
                // The key is used as written after the prefix, without URL decoding.
                String s = url.replace("nogikoijs://cancelLocalAlertWithKey?","");
                cancelAlarmTimerNotification(s);
            } else if(url.contains("nogikoijs://setAlertTime")){
                // Three-field form of the alarm command; scheduleAlarmTimerNotification supplies
                // the fixed key "10086".
                String content = url.replace("nogikoijs://setAlertTime?", "");
                if(content!=null && content.length() > 0){
                    try{
                        content = URLDecoder.decode(content,"utf-8");
                        String[] param = content.split(",");
                        if(param.length == 3){
                            scheduleAlarmTimerNotification(param[0],param[1],param[2]);
                        }
                    }catch (Exception e){
                    }
                }
            }else if(url.contains("nogikoijs://cancelLocalAlert")){
                cancelAlarmTimerNotification();
            }else if(url.contains("nogikoijs://cancelAllLocalAlert")){
                cancelAllAlarmTimerNotification();
            }else if(url.contains("nogikoijs://talkCount")){
                // Sets the talk badge count; a value that is not an integer is ignored.
                String s = url.replace("nogikoijs://talkCount?", "");
                if(s!=null && s.length() > 0){
                    try{
                        int count = Integer.parseInt(s);
                        setTalkCount(count);
                    }catch (Exception e){}
                }
            }else if(url.contains("nogikoijs://newGacha")){
                String s = url.replace("nogikoijs://newGacha?", "");
                // "1" shows the gacha mark, any other value hides it.
                if(s != null && s.equals("1")){
                    setGachaMarkDisplay(true);
                }else{
                    setGachaMarkDisplay(false);
                }
            }else if(url.contains("nogikoijs://setLessonCampaignDisplay")){
                String res = url.replace("nogikoijs://setLessonCampaignDisplay?", "");
                if(res!=null){
                    // Only "0" and "1" change the view; other values leave it as it is.
                    if(res.equals("0")){
                        lessonSuccessView.setVisibility(View.GONE);
                    }else if(res.equals("1")){
                        lessonSuccessView.setVisibility(View.VISIBLE);
                    }
                }
            }else if(url.contains("nogikoijs://mail")){
                String s = url.replace("nogikoijs://mail?", "");
                if(s!=null && s.length() > 0){
                    sendEmail(s);
                }
            }else if(url.contains("nogikoijs://setMenuStatus")){
                String s = url.replace("nogikoijs://setMenuStatus?", "");
                setFooterMenuStatus(s);
            }else if(url.contains("nogikoijs://purchase")){
                // Refuses to start a purchase while any receipt still waits for server
                // confirmation, answering Native.purchaseError() instead, so one purchase is
                // confirmed before the next begins.
                Set<String> pReceipt = Util.getValueSet(this,"KEY_NEED_SEND_RECEIPTS");
                if(pReceipt == null || !pReceipt.iterator().hasNext()){
                    String s = url.replace("nogikoijs://purchase?", "");
                    if(s!=null && s.length() > 0){
                        buyProduct(s);
                    }
                }else{
                    sendJS("Native.purchaseError();");
                }
            }else if(url.contains("nogikoijs://version")){
                String appVersion = "";
                int verCode = 0;
                try {
                    PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    appVersion = packageInfo.versionName;
                    verCode = packageInfo.versionCode;
                }catch (Exception e){
                }
                // e.g. versionName 1.2.3 and versionCode 45 produce
                // "Native.versionCallback('versionName=1.2.3&versionCode=45&os=android');"; a
                // failed package lookup sends an empty name and code 0.
                String params="versionName="+appVersion+"&versionCode="+verCode+"&os=android";
                String sendVersionJs = "Native.versionCallback('"+params+"');";
                MyLog.i("nanoha","sendVersionJs:"+sendVersionJs);
                sendJS(sendVersionJs);
            }else if(url.contains("nogikoijs://messageBox")){
                String s = url.replace("nogikoijs://messageBox?", "");
                // Payload "title&content", each part URL-decoded separately; parts beyond the
                // second are ignored. showDialog takes the message first, so the order of
                // arguments is swapped on the call.
                String[] arr = s.split("&");
                if(arr != null && arr.length >= 2){
                    try {
                        String title = URLDecoder.decode(arr[0],"utf-8");
                        String content = URLDecoder.decode(arr[1],"utf-8");
                        showDialog(content,title);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }else if(url.contains("nogikoijs://is_wifi")){
                // Answers Native.wifi(1) on Wi-Fi and Native.wifi(0) otherwise.
                if(Util.isWifi(this)){
                    sendJS("Native.wifi(1);");
                }else{
                    sendJS("Native.wifi(0);");
                }
            }else if(url.contains("nogikoijs://relogin")){
                login();
            }else if(url.contains("nogikoijs://clearWebCache")){
                clearWebViewCache();
            }else if(url.contains("nogikoijs://loadImage")){
                // Downloads only while local caching is on; completion is reported through
                // downloadCacheFileCallback.
                if(isUseLocalCache){
                    String s = url.replace("nogikoijs://loadImage?", "");
                    if(s != null && s.length() > 0){
                        try {
                            String decodeUrl = URLDecoder.decode(s,"utf-8");
                            downloadManager.downloadFile(decodeUrl);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }else if(url.contains("nogikoijs://clearCacheImage")){
                String s = "";
                // With "clearCacheImage?" one decoded URL is deleted from the cache, without it
                // every cached image is deleted.
                if(url.contains("clearCacheImage?")){
                    s = url.replace("nogikoijs://clearCacheImage?","");
                    try {
                        String decodeUrl = URLDecoder.decode(s,"utf-8");
                        downloadManager.deleteLocalImageByUrl(decodeUrl);
                    } catch (UnsupportedEncodingException e) {
                    }
                }else{
                    downloadManager.deleteAllLocalImage();
                }
            }else if(url.contains("nogikoijs://vibrate")){
                Util.vibrate(this,100);
            }else if(url.contains("nogikoijs://changeWebView")){
            }else if(url.contains("nogikoijs://getCurrentWebViewCategory")){
                // Replies 0 when the running subclass is MainActivityWebView and 1 for any other
                // subclass; note the lowercase "native" object in the reply.
                if(this instanceof MainActivityWebView){
                    MyLog.i("nanoha","Current is webView");
                    sendJS("native.requestWebViewCategoryCallback(0)");
                }else{
                    MyLog.i("nanoha","Current is crossView");
                    sendJS("native.requestWebViewCategoryCallback(1)");
                }
            }else if(url.contains("nogikoijs://openUrlInNewPage?")){
                String s = url.replace("nogikoijs://openUrlInNewPage?","");
                if(s!=null && s.length() > 0){
                    // The argument is a path appended to the https main URL; the new
                    // MainActivityWebView receives userId and jumpUrl so its loginOrJumpPage skips
                    // the login request, and this activity finishes.
                    String jumpUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL) + s;

                    Intent intent = new Intent(MainActivity.this, MainActivityWebView.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("jumpUrl", jumpUrl);
                    startActivity(intent);
                    finish();
                }
            }else if(url.contains("nogikoijs://keepScreenOn")){
                String s = url.replace("nogikoijs://keepScreenOn?","");
                // Persisted as well as applied, so onCreate restores the flag in the next
                // activity.
                if(s.equals("1")){
                    Util.saveValue(this,"KEY_KEEP_SCREEN_ON",true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }else{
                    Util.saveValue(this,"KEY_KEEP_SCREEN_ON",false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }else if(url.contains("nogikoijs://copy")){
                String s = url.replace("nogikoijs://copy?","");
                if(s != null && s.length() > 0){
                    // Copies the raw argument, not URL-decoded, as plain text.
                    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", s);
                    clipboard.setPrimaryClip(clip);
                }
            }else if(url.contains("nogikoijs://arcamera")){
                try {
                    String s = url.replace("nogikoijs://arcamera?", "");
                    if(s != null && s.length() > 0) {
                        String s2 = URLDecoder.decode(s, "utf-8");
                        if(s2 != null) {
                            // Remembering the URL lets downloadCacheFileCallback open the camera
                            // screen when this particular download completes.
                            arImageUrl = s2;
                            downloadManager.downloadFile(s2);
                        }
                    }
                } catch (Exception e) {}
            }else if(url.contains("nogikoijs://requestPermissionGPS")){
                // From Android M the runtime location permission is checked too; older versions
                // only check that the GPS provider is switched on.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    checkGPSPermissionForARView();
                }else{
                    checkSystemGPSONForAndroidFour();
                }
            }else if (url.contains("nogikoijs://openSevenFairARView")) {
                openSevenFairARView();
            } else if(url.contains("nogikoijs://openARView?")){
                String s = url.replace("nogikoijs://openARView?", "");
                if(s != null && s.length() > 0) {
                    // Saved before the permission check because the AR view may open only after
                    // the permission dialog returns to doNext.
                    openARViewUrl = s;
                    checkAllPermissionForARViewOpen();
                }
            }else if(url.contains("nogikoijs://shareToTwitter?")){
                String s = url.replace("nogikoijs://shareToTwitter?", "");
                // Payload "left,top,right,bottom,text" with four screen fractions and URL-encoded
                // text, e.g. "0.1,0.2,0.1,0.3,Hello"; any parse failure logs and shows a toast.
                String[] arr = s.split(",");
                if(arr != null && arr.length == 5){
                    try {
                        shareToTwitter(Float.parseFloat(arr[0]),
                                Float.parseFloat(arr[1]),Float.parseFloat(arr[2]),Float.parseFloat(arr[3]),
                                URLDecoder.decode(arr[4],"utf-8"));
                    } catch (Exception e) {
                        Log.e("nanoha","shareToTwitter error:"+e.getMessage());
                        Toast.makeText(mainActivity, "シェアできません", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(url.contains("nogikoijs://setLocalCacheDeletePeriod?")){
                String period = url.replace("nogikoijs://setLocalCacheDeletePeriod?", "");
                // Saves the period only when it parses to a positive integer; unparseable values
                // leave per at 0 and nothing is saved.
                if(period.length() > 0){
                    int per = 0;
                    try {
                        per = Integer.parseInt(period);
                    } catch (Exception e) {
                        Log.e("nanoha","setLocalCacheDeletePeriod error:"+e.getMessage());
                    }
                    if(per > 0){
                        Util.saveValue(mainActivity,"KEY_LOCAL_CACHE_FOLDER_DELETE_PERIOD",per);
                    }
                }
            }else if(url.contains("nogikoijs://setLocalCacheSwitch?")){
                String s = url.replace("nogikoijs://setLocalCacheSwitch?","");
                if(s != null && s.length() > 0){
                    // Updates both the in-memory flag and the preference, so the change applies
                    // now and in later sessions.
                    if(s.equals("0")){// not use local cache
                        isUseLocalCache = false;
                        Util.saveValue(mainActivity,"KEY_LOCAL_CACHE_USE_SWITCH",false);
                        MyLog.i("nanoha","set not use local cache");
                    }else{
                        isUseLocalCache = true;
                        Util.saveValue(mainActivity,"KEY_LOCAL_CACHE_USE_SWITCH",true);
                        MyLog.i("nanoha","set use local cache");
                    }
                }
            }else if(url.contains("nogikoijs://hideMenuBar")){
                String s = url.replace("nogikoijs://hideMenuBar?", "");
                // "1" hides the menu bar and shows the footer image, any other value does the
                // opposite.
                if(s.equals("1")){
                    setMenuBarHidden(true);
                }else{
                    setMenuBarHidden(false);
                }
            }else if(url.contains("nogikoijs://setPlayAtEarSpeaker?")){
                String s = url.replace("nogikoijs://setPlayAtEarSpeaker?", "");
                if(s.equals("1")){
                    setUseEarPhonePlaySound(true);
                }else{
                    setUseEarPhonePlaySound(false);
                }
            }else if(url.contains("nogikoijs://playVideo")){
                String s = url.replace("nogikoijs://playVideo?", "");
                if(s != null && s.length() > 0){
                    try {

                        // Requires at least 150 from Util.megabytesAvailable on the cache
                        // directory before starting the player; otherwise a long toast is shown
                        // and nothing else happens.
                        float ava = Util.megabytesAvailable(getCacheDir());
                        if(ava < 150){
                            Toast.makeText(this, "端末の容量が足りないためダウンロードできません。\n他のアプリを削除するかゲーム内の設定からキャッシュをクリアしてから再度試してください。", Toast.LENGTH_LONG).show();
                        }else{
                            String videoUrl = URLDecoder.decode(s,"utf-8");
                            Intent intent = new Intent(this, PlayVideoActivity.class);
                            intent.putExtra("videoPath", videoUrl);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                    }
                }
            }else if(url.contains("nogikoijs://firebase_event?")){
                sendFirebaseEvent(url);
            }else if(url.contains("nogikoijs://firebase_screen?")){
                sendFirebaseScreenEvent(url);
            }else if(url.contains("nogikoijs://firebase_user_property?")){
                // Payload "name&value", URL-decoded first; it must split into exactly two parts.
                String s = url.replace("nogikoijs://firebase_user_property?", "");

                try {
                    String st = URLDecoder.decode(s, "utf-8");
                    String[] params = st.split("&");
                    if(params.length == 2){
                        mFirebaseAnalytics.setUserProperty(params[0], params[1]);
                        MyLog.i("nanoha","firebase_user_property success");
                    }
                }catch (Exception e){
                    MyLog.e("nanoha","firebase_user_property error:"+e);
                }
            }else if(url.contains("nogikoijs://adjust_event?")){
                String s = url.replace("nogikoijs://adjust_event?", "");
                // Payload "token&key=value&..."; the loop covers every part including the token,
                // but only parts with "=" and a non-empty value become callback parameters.
                // Without "&" the whole argument is the event token.
                if(s.contains("&")){
                    String[] ss = s.split("&");
                    String eventId = ss[0];
                    AdjustEvent adjustEvent = new AdjustEvent(eventId);
                    if(ss.length > 1){
                        for(String key:ss){
                            if(key.contains("=")){
                                String[] par = key.split("=");
                                if(par.length > 1){
                                    adjustEvent.addCallbackParameter(par[0],par[1]);
                                }
                            }
                        }
                    }
                    Adjust.trackEvent(adjustEvent);
                }else{
                    Adjust.trackEvent(new AdjustEvent(s));
                }
            }else if(url.contains("nogikoijs://appClose")){
                finish();
            }

            // Sent after every nogikoijs URL, known command or not, including after appClose has
            // called finish.
            sendJS("Native.callEnd()");
        }
    }

    protected void setUseEarPhonePlaySound(boolean userEarPhone){
        // Earpiece playback is chosen by turning the speakerphone off; false turns it back on.
        AudioManager audioManager = (AudioManager) getSystemService(MainActivityWebView.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(!userEarPhone);
    }

    /**
     * Only checks that the GPS provider is enabled. When it is off the page immediately gets 0 and
     * a dialog offers the location settings; returning from there reaches onActivityResult, which
     * re-runs checkGPSPermissionForARView. When it is on the page gets 1.
     */
    protected void checkSystemGPSONForAndroidFour(){
        LocationManager locationManager = (LocationManager) getSystemService(MainActivityWebView.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enable) {
                sendJS("native.requestPermissionGPSCallback(0)");
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(null);
                dlg.setMessage("続行するには、端末の位置情報をONにしてください(キャンペーンに参加するために現在の位置情報を利用します)");
                dlg.setCancelable(false);
                dlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callIntent,REQUEST_GPS_PERMISSION);
                        dialog.dismiss();
                    }
                });
                dlg.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }else{
                sendJS("native.requestPermissionGPSCallback(1)");
            }
        }
    }

    /**
     * With GPS off, a dialog offers the location settings and the page gets its answer only after
     * the user returns and this check runs again from onActivityResult. With GPS on, a granted
     * permission answers 1 at once, otherwise the permission request goes out with code 3001 and
     * doNext answers.
     */
    protected void checkGPSPermissionForARView(){
        LocationManager locationManager = (LocationManager) getSystemService(MainActivityWebView.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enable) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(null);
                dlg.setMessage("続行するには、端末の位置情報をONにしてください(キャンペーンに参加するために現在の位置情報を利用します)");
                dlg.setCancelable(false);
                dlg.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callIntent,REQUEST_GPS_PERMISSION);
                        dialog.dismiss();
                    }
                });
                dlg.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }else{
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_CHECK_PERMISSION_BEFOREAR_GPS);
                }else{
                    sendJS("native.requestPermissionGPSCallback(1)");
                }
            }
        }
    }

    /**
     * Only starts the camera permission screen; recognition success comes back as the broadcast
     * handled by broadcastReceiver.
     */
    public void openSevenFairARView() {
        Intent intent = new Intent(this, CheckCameraPermissionActivity.class);
        startActivity(intent);
    }

    /**
     * Requests just the missing permissions, but always with code 3002, so doNext opens the AR
     * view only when every permission asked for is granted.
     */
    public void checkAllPermissionForARViewOpen(){
        int gpsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasGpsPermission = (gpsPermission == PackageManager.PERMISSION_GRANTED);

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        boolean hasCameraPermission = (cameraPermission == PackageManager.PERMISSION_GRANTED);

        if(hasGpsPermission && hasCameraPermission){
            //doing for opening arview
            openARView();
        } else if(!hasGpsPermission && !hasCameraPermission){
            //Should request two permission to open ARView
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA}, REQUEST_CODE_CHECK_PERMISSION_FOR_ARVIEW);
        }else if(!hasGpsPermission){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_CHECK_PERMISSION_FOR_ARVIEW);
        } else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CHECK_PERMISSION_FOR_ARVIEW);
        }
    }

    private void openARView(){
        // The page is told 1 before the AR activity starts; the URL saved by the openARView
        // command goes along as "arViewUrl".
        sendJS("native.openARViewCallback(1)");
        Intent intent = new Intent(this, ARViewActivity.class);
        intent.putExtra("arViewUrl", openARViewUrl);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode,grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // an empty result means the request was cancelled; every permission asked for must be granted
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // e.g. grant results [GRANTED, DENIED] make granted false, so the page receives 0 and the
        // settings dialog appears. Request codes other than the two below are ignored.
        if(requestCode == REQUEST_CODE_CHECK_PERMISSION_BEFOREAR_GPS){
            if (granted) {
                sendJS("native.requestPermissionGPSCallback(1)");
            } else {// Permission Denied
                sendJS("native.requestPermissionGPSCallback(0)");
                showRequestPermissionDialog("GPSへのアクセスを許可してください");
            }
        }else if(requestCode == REQUEST_CODE_CHECK_PERMISSION_FOR_ARVIEW){
            if (granted) {
                openARView();
            } else {// Permission Denied
                sendJS("native.openARViewCallback(0)");
                showRequestPermissionDialog("GPSとカメラへのアクセスを許可してください");
            }
        }
    }

    /**
     * Not cancelable and the back key is consumed, so the dialog closes only through one of its
     * two buttons; the neutral one opens this app's settings page.
     */
    private void showRequestPermissionDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(null);
        builder.setNeutralButton("設定画面へ移る", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                jumpToSetPermissionPage();
            }
        });
        builder.setPositiveButton("変更しない", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * 跳转到设置权限页面
     */
    private void jumpToSetPermissionPage(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI with this app's package name selects this app's details screen.
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(intent);
    }


    private void openBrower(String url1){
        // ACTION_VIEW lets the system pick an app for the URL.
        Uri u = Uri.parse(url1.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW,u);
        startActivity(intent);
    }

    /**
     * Resends at most one stored receipt per call. Entries have the form "signature" + separator +
     * "receipt JSON"; a well-formed entry goes to the normal check endpoint with price "0" and
     * currency "0", or to the error endpoint once three attempts have been counted. Entries that
     * do not split into two parts are removed from the stored set.
     */
    private void checkAndSendUnhandleReceipts(){
        Set<String> receipts = Util.getValueSet(this,"KEY_NEED_SEND_RECEIPTS");
        MyLog.d("nanoha", "billing: start checkAndSendUnhandleReceipts:"+receipts);
        if(receipts != null){
            long receiptCheckedCount = Util.getReceiptCheckedCount(this);
            Iterator<String> it = receipts.iterator();
            int maxSendReceipt = 1;
            int k=0;
            List<String> removeFlag = new ArrayList<>();
            // With maxSendReceipt at 1 the loop examines a single entry: a well-formed one breaks
            // out after sending, a malformed one is marked and k ends the loop.
            while(it.hasNext() && k < maxSendReceipt){
                String receipt = it.next();
                if(receipt != null){
                    String[] rParam = receipt.split("@@@@@@@@@@");
                    if(rParam.length == 2){
                        String signature = rParam[0];
                        String purchaseData = rParam[1];


                        // The checked count is one counter shared by all receipts, not one per
                        // receipt, and any successful upload resets it to 0; e.g. a count of 1 is
                        // raised to 2 and the receipt is resent, a count of 3 sends it to the
                        // error endpoint.
                        if(receiptCheckedCount >= 3){
                            //will abandon it
                            sendWillAbandonedReceiptToServer(signature,purchaseData);
                        }else{
                            Util.addReceiptCheckedCount(this);
                            MyLog.d("nanoha", "billing: start to resend receipt to server:"+purchaseData);
                            sendReceiptToServer(signature,purchaseData,"0","0");
                        }
                        break;
                    }else{
                        removeFlag.add(receipt);
                    }
                }
                k++;
            }

            // Marked entries are removed after iterating, so the set is not changed while its
            // iterator is in use, and the reduced set is saved back.
            if(removeFlag.size()>0){
                for(int m=0;m<removeFlag.size();m++){
                    receipts.remove(removeFlag.get(m));
                }
                Util.saveValueSet(this,"KEY_NEED_SEND_RECEIPTS",receipts);
            }
        }
    }

    /**
     * Expects "key=ADDRESS?key=TITLE&key=BODY": the part before "?" carries the address, the part
     * after carries title and body as the first two "&" pairs. Values are URL-decoded only after
     * splitting, so encoded "?", "&" or "=" inside them survive. No mail app is opened when the
     * address ends up empty.
     */
    private void sendEmail(String url) {
        String mailAddress="";
        String title="";
        String body="";

        String[] arr1 = url.split("[?]");
        if(arr1.length == 2){
            String[] mailStr = arr1[0].split("=");
            if(mailStr.length > 1){
                mailAddress = mailStr[1];
            }
            arr1 = arr1[1].split("&");
            if(arr1.length > 1){
                String[] s1 = arr1[0].split("=");
                if(s1.length > 1){
                    title = s1[1];
                }
                String[] s2 = arr1[1].split("=");
                if(s2.length > 1){
                    body = s2[1];
                }
            }
        }

        try {
            mailAddress = URLDecoder.decode(mailAddress,"utf-8");
            title = URLDecoder.decode(title,"utf-8");
            body = URLDecoder.decode(body,"utf-8");
            if(body!=null){
                String appVersion = Util.getVersionName(this);
                String appType = this instanceof MainActivityWebView ? " type 0" : " type 1";
                appType = ZenvovexConfig.IS_AMAZON_VERSION?(appType+"(amazon)"):appType;
                // Fills the placeholders [:version], [:model], [:environment] and [:storage]; the
                // version gets " type 0" for MainActivityWebView and " type 1" otherwise, plus
                // "(amazon)" in the Amazon build.
                body = body.replace("[:version]",appVersion+appType);

                if(Build.MODEL != null){
                    body = body.replace("[:model]",Build.MODEL+", "+android.os.Build.VERSION.RELEASE);
                }else{
                    body = body.replace("[:model]","android:"+android.os.Build.VERSION.RELEASE);
                }

                body = body.replace("[:environment]", IntenetUtil.getNetworkStateString(this));

                // Free space in whole megabytes by integer division, e.g. 5,000,000,000 free bytes
                // become "4768MB".
                long availSize = Environment.getDataDirectory().getFreeSpace() / (1024 * 1024);
                body = body.replace("[:storage]",availSize+"MB");
            }

        } catch (UnsupportedEncodingException e) {
            MyLog.e("nanoha","send email error:"+e);
        }
        if(mailAddress.length() > 0) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse("mailto:"));
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            mailIntent.putExtra(Intent.EXTRA_TEXT, body);

            MyLog.i("nanoha", "send email, address:" + mailAddress + ", subject:" + title+", body:"+body);
            try {
                // A failure to start the mail app is swallowed.
                startActivity(mailIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Besides showing the message, its OK button dismisses a progress dialog that is still
     * showing.
     */
    private void showDialog(String msg,String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Tells the page that voice playback ended, via Sound.voiceEnd().
     */
    public void notifyVoicePlayFinished(){
        sendJS("Sound.voiceEnd()");
    }

    /**
     * The sound name goes inside single quotes unescaped, followed by 1 for success or 0 for
     * failure.
     */
    public void notifyLoadSoundFinished(String soundName,boolean success){
        if(success){
            sendJS("Sound.loadComplete('"+soundName+"', 1)");
        }else{
            sendJS("Sound.loadComplete('"+soundName+"', 0)");
        }
    }

    public void initMenuButton(){
        menuView = findViewById(R.id.menuView);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);

        talkCountView = findViewById(R.id.talkCountView);
        gachaMarkView = findViewById(R.id.gachaMarkView);
        lessonSuccessView = findViewById(R.id.lessonSuccessView);
        // Buttons 3 to 6 stay disabled until a setMenuStatus command enables them.
        button3.setEnabled(false);
        button4.setEnabled(false);
        button5.setEnabled(false);
        button6.setEnabled(false);
    }

    /**
     * Called from the login response with menu_type, only when it is positive.
     */
    abstract protected void updateMenuButtonType(int type);

    /**
     * The gacha mark and the talk badge take turns in one spot: showing the mark hides the badge,
     * and hiding it brings the badge back only when the last count was positive.
     */
    protected void setGachaMarkDisplay(boolean needShow){
        if(needShow){
            talkCountView.setVisibility(View.GONE);
        }else{
            if(talkCountViewNeedShow){
                talkCountView.setVisibility(View.VISIBLE);
            }
        }
        gachaMarkView.setVisibility(needShow ? View.VISIBLE : View.GONE);
    }

    /**
     * A count of 0 or less hides the badge and clears talkCountViewNeedShow. Counts above 99 show
     * "99+" on the wider background, e.g. 150 gives "99+" and 5 gives "5". The badge becomes
     * visible only while the gacha mark is not.
     */
    private void setTalkCount(int count){
        if(count <= 0){
            talkCountViewNeedShow = false;
            talkCountView.setVisibility(View.GONE);
        }else{
            if(count > 99){
                talkCountView.setBackgroundResource(R.drawable.talk_count_more);
                talkCountView.setText("99+");
            }else{
                talkCountView.setBackgroundResource(R.drawable.talk_count);
                talkCountView.setText(""+count);
            }


            talkCountViewNeedShow = true;
            if(gachaMarkView.getVisibility() != View.VISIBLE){
                talkCountView.setVisibility(View.VISIBLE);
            }else{
                talkCountView.setVisibility(View.GONE);
            }
        }
    }

    public void launchBrowser(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }



    /**
     * Fetches the latest version for this build flavour and compares it with versionName as
     * major.minor.micro. The result and its parsing run in the HTTP client's callback; any parse
     * problem, including a non-numeric part, is only logged and no alert appears.
     */
    private void checkVersionUp(){
        AsyncHttpClient checkVersionClient = new AsyncHttpClient();
        String serverVersionUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/last_android_version";

        String amazonServerVersionUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/last_amazon_version";


        String checkVersionUrl = ZenvovexConfig.IS_AMAZON_VERSION ? amazonServerVersionUrl : serverVersionUrl;

        checkVersionClient.addHeader("User-Agent", userAgent);
        checkVersionClient.get(checkVersionUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String thatVersion = response.getString("version");
                    String thisVersion = getVersion();

                    MyLog.d("nanoha", "thisVersion:" + thisVersion+", thatVersion:" + thatVersion);
                    if(thatVersion != null && thatVersion.length() > 0 &&
                            thisVersion != null && thisVersion.length() > 0){

                        // versions not in major.minor.micro form force an update
                        boolean hasNewVersion = true;
                        boolean needToForceUpdate = true;

                        String[] v1 = thisVersion.split("[.]");
                        String[] v2 = thatVersion.split("[.]");
                        MyLog.i("nanoha",v1.length+","+v2.length);
                        if(v1.length == 3 && v2.length == 3){
                            int v1Main = Integer.parseInt(v1[0]);
                            int v1Sub = Integer.parseInt(v1[1]);
                            int v1Micro = Integer.parseInt(v1[2]);

                            int v2Main = Integer.parseInt(v2[0]);
                            int v2Sub = Integer.parseInt(v2[1]);
                            int v2Micro = Integer.parseInt(v2[2]);

                            // e.g. installed 1.2.3 against server 1.3.0 or 2.0.0 forces an update,
                            // against 1.2.5 offers an optional one, and against 1.2.3 or 1.1.9
                            // shows nothing.
                            if((v2Main > v1Main) ||
                                    (v2Main == v1Main && v2Sub > v1Sub)){
                                hasNewVersion = true;
                                needToForceUpdate = true;
                            }else if(v2Main == v1Main && v2Sub == v1Sub && v2Micro > v1Micro){
                                hasNewVersion = true;
                                needToForceUpdate = false;
                            }else{
                                hasNewVersion = false;
                            }
                        }

                        if(hasNewVersion) {
                            showVersionUpAlert(needToForceUpdate);
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("nanoha", "parse version up json error:" + e);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MyLog.e("nanoha", "Check version up fail:" + responseString);
            }
        });


    }

    /**
     * Returns versionName, or null when the package lookup fails, which makes checkVersionUp skip
     * the comparison.
     */
    private String getVersion(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Not cancelable and the back key is consumed. The update button opens the store app by URI
     * scheme and falls back to a web store page when that throws. For a forced update the alert is
     * shown again after every press, so it cannot be closed; the optional one adds a cancel
     * button.
     */
    private void showVersionUpAlert(boolean forceUpdate){
        String message = forceUpdate ? "新しいバージョンにアップデートしてください。" : "新しいバージョンがありますアップデートしてください。";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle("アップデート");
        builder.setNeutralButton("アップデート", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    if (ZenvovexConfig.IS_AMAZON_VERSION) {
                        intent.setData(Uri.parse("amzn://apps/android?p=" + getPackageName()));
                    } else {
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    //Open brower
                    String googleServerVersionUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
                    String amazonServerVersionUrl = "https://www.amazon.co.jp/gp/product/B07K2VCDPW/ref=mas_dl";

                    String checkVersionUrl = ZenvovexConfig.IS_AMAZON_VERSION ? amazonServerVersionUrl : googleServerVersionUrl;
                    launchBrowser(checkVersionUrl);
                }

                if (forceUpdate) {
                    showVersionUpAlert(true);
                }
            }
        });
        if (!forceUpdate) {
            builder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts the code and its type with the persistent cookies; every response callback is empty,
     * so the result is not checked.
     */
    protected void sendPreRegistrationCodeToServer(String code, String flag){
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        addBasicAuth(client);
        client.addHeader("User-Agent",userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");

        RequestParams httpRequestParams = new RequestParams();
        httpRequestParams.put("code",code);
        httpRequestParams.put("type",flag);

        String getCodeUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/code";
        client.post(getCodeUrl, httpRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }



    /**
     * Posts the stored push token once, with one retry and an 8000 ms timeout; the response is not
     * checked. Until FCM or ADM has saved a token, it re-checks every 10 seconds through
     * MESSAGE_CHECK_SEND_TOKEN.
     */
    private void checkAndSendDeviceToken(){
        String deviceToken = Util.getValue(this,"device_token","");
        if(deviceToken!=null && deviceToken.length() > 0){
            AsyncHttpClient client = new AsyncHttpClient();
            addBasicAuth(client);
            client.addHeader("User-Agent",userAgent);
            client.addHeader("Content-Type","application/x-www-form-urlencoded");
            client.addHeader("charset","utf-8");

            RequestParams httpRequestParams = new RequestParams();
            httpRequestParams.put("token", deviceToken);
            MyLog.d("nanoha", "checkAndSendDeviceToken deviceToken:" + deviceToken);
            String getCodeUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/n_token";
            client.setMaxRetriesAndTimeout(1,8000);
            client.post(getCodeUrl, httpRequestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
                @Override
                public void onRetry(int retryNo) {
                }
            });
        }else{
            handler.sendEmptyMessageDelayed(MESSAGE_CHECK_SEND_TOKEN,10000);
        }
    }



    /**
     * Posts the event name ("login", "continue", "remain" or "exit" in this class) and the user
     * id, with two retries and an 8000 ms timeout. Does nothing before login has succeeded.
     */
    protected void sendSegmentLog(String method){
        if(!isLoginSuccess) return;

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        addBasicAuth(client);
        client.addHeader("User-Agent",userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");

        client.setMaxRetriesAndTimeout(2,8000);

        RequestParams httpRequestParams = new RequestParams();
        httpRequestParams.put("method", method);
        httpRequestParams.put("u_id", userId);

        MyLog.i("nanoha", "start to send segment log:"+method);
        String sendLogUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/segment_log";
        client.post(sendLogUrl, httpRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                MyLog.d("nanoha", "sendSegmentLog success:"+new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                MyLog.d("nanoha", "sendSegmentLog error statusCode:"+statusCode+", "+error.toString());
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Stops any previous timer first, so at most one runs. 1000*60*60 is 3,600,000 ms, so the
     * first "remain" log follows one hour after start and then every hour; the TimerTask runs on
     * the timer's own thread, so it only posts a message to the handler.
     */
    protected void startSegmentLogTimer(){
        stopSegmentLogTimer();

        segmentLogTimer = new Timer();
        segmentLogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_SEND_REMAIN_SEGMENTLOG);
            }
        },1000*60*60,1000*60*60);
    }

    /**
     * Nulling the field lets startSegmentLogTimer and repeated stops run safely.
     */
    protected void stopSegmentLogTimer(){
        if(segmentLogTimer!=null){
            segmentLogTimer.cancel();
            segmentLogTimer = null;
        }
    }

    /**
     * Adds a Basic Authorization header only when MAIN_URL contains one of the listed base URLs;
     * for any other base URL requests carry no such header. NO_WRAP keeps the encoded value on one
     * line, as an HTTP header requires.
     */
    private void addBasicAuth(AsyncHttpClient client){
        String apiUrl = ZenvovexConfig.MAIN_URL;
        if(apiUrl.contains("http://campaign1.dev2.game.example/") ||
                apiUrl.contains("http://event1.dev2.game.example/") ||
                apiUrl.contains("http://event2.dev2.game.example/") ||
                apiUrl.contains("http://event3.dev2.game.example/") ||
                apiUrl.contains("http://free.dev2.game.example/") ||
                apiUrl.contains("http://dev2.game.example/") ||
                apiUrl.contains("http://campaign2.dev2.game.example/")) {

            String auth = "Basic " + Base64.encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes(), Base64.NO_WRAP);
            MyLog.d("nanoha", "login basicAuth added");
            client.addHeader("Authorization", auth);
        }
    }

    /**
     * Clears the old sound folder, shows progress and posts the generated device id, ANDROID_ID
     * and push token ("unknown" if none is stored yet). Success hides the overlay, copies the u_id
     * cookie to userId and the web page, loads "#top" and starts the post-login work; failure
     * shows the maintenance alert for 404, regenerates the device id and retries for 401, and
     * shows the retryable login error otherwise.
     */
    private void login(){
        //delete old sounds
        soundManager.checkDeleteSoundFolder();

        showProgress();
        AsyncHttpClient client = new AsyncHttpClient();
        final PersistentCookieStore myCookieStore =new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        client.addHeader("User-Agent",userAgent);
        MyLog.i("nanoha", "userAgent is :"+userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");
        addBasicAuth(client);

        RequestParams httpRequestParams = new RequestParams();
        String deviceId = getDeviceId_2();
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceToken = Util.getValue(this,"device_token","unknown");
        httpRequestParams.put("u_id", deviceId);
        httpRequestParams.put("uuid", uuid);
        httpRequestParams.put("token", deviceToken);

        MyLog.d("nanoha", "login deviceId:"+deviceId+", uuid:"+uuid+", deviceToken:"+deviceToken);
        String loginUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/n_login";
        client.setMaxRetriesAndTimeout(2,8000);
        client.post(loginUrl, httpRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                hideProgress();
                MyLog.d("nanoha", "Login success:"+statusCode);

                sendFirebaseLoginUserProperty(response);

                // Only a positive menu_type reaches updateMenuButtonType; a missing or unreadable
                // value keeps the current menu.
                if(response!=null && response.has("menu_type")){
                    try {
                        int menuType = response.getInt("menu_type");
                        if(menuType > 0){
                            updateMenuButtonType(menuType);
                        }
                    } catch (JSONException e) {
                        MyLog.e("nanoha","get login menu type error:"+e.toString());
                    }
                }

                if (loginOverlayView != null) {
                    loginOverlayView.setVisibility(View.GONE);
                }

                StringBuffer cookies = new StringBuffer();
                // Only the u_id cookie is copied; without it synCookies gets an empty string and
                // userId keeps its previous value.
                List<Cookie> ls = myCookieStore.getCookies();
                for (int i = 0;i < ls.size();i++){
                    Cookie cookie = ls.get(i);
                    String name = cookie.getName();
                    if(name.equals("u_id")){
                        cookies.append(name).append("=");
                        userId = cookie.getValue();
                        cookies.append(userId).append(";");

                        BasicClientCookie  u_id=new BasicClientCookie(name,cookie.getValue());
                        myCookieStore.addCookie(u_id);
                    }
                }
                synCookies(MainActivity.this, Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL), cookies.toString());

                String topUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"#top";
                loadUrl(topUrl);
                // isLoginSuccess is set before sendSegmentLog("login") because sendSegmentLog
                // returns early while it is false.
                isLoginSuccess = true;
                loadingHomePage=true;

                checkAndSendDeviceToken();
                checkVersionUp();

                sendSegmentLog("login");
                startSegmentLogTimer();

                checkUnProcessedDTSRegister();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable error) {
                hideProgress();
                MyLog.e("nanoha", "Login failed:"+error);

                if(statusCode == 404){
                    handler.sendEmptyMessageDelayed(MESSAGE_SHOW_NETWORK_ALERT_404,1000);
                }else if(statusCode == 401){
                    resetDeviceIDAndReLogin();
                }else{
                    handler.sendEmptyMessageDelayed(MESSAGE_SHOW_NETWORK_ALERT_TRUE,1000);
                }
            }
            @Override
            public void onRetry(int retryNo) {
            }
            @Override
            public void onStart() {
            }
        });
    }

    /**
     * Clearing "device_id" makes getDeviceId_2 generate and save a new id for the login that
     * follows.
     */
    public void resetDeviceIDAndReLogin(){
        Util.saveValue(this,"device_id",null);
        login();
    }

    /**
     * Loads the stored DTS query string as a signup callback URL in the web page, e.g. a stored
     * "a=1" loads "<main url>dts/signup_callback?a=1", then clears it so it is sent once.
     */
    private void checkUnProcessedDTSRegister(){
        String param = Util.getValue(this, "KEY_DTS_REGISTER_PARAMETER", null);
        if (param != null && param.length() > 0) {
            String callbackUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL) + "dts/signup_callback?" + param;
            MyLog.i("nanoha", "dts register url:" + callbackUrl);
            //callback to server
            loadUrl(callbackUrl);

            //clear local dts register parameter
            Util.saveValue(this, "KEY_DTS_REGISTER_PARAMETER", null);
        }
    }

    //抽象方法区
    abstract protected void clearWebViewCache();

    //可选择方法区
    public void downloadCacheFileCallback(boolean result,String url,String filePath){
        // A completed download whose URL matches the pending arcamera URL opens the camera screen
        // with the local file when it succeeded, and the pending URL is cleared either way. Any
        // other download, successful or not, answers Native.callEnd_loadImage().
        if(url!=null && arImageUrl!=null && arImageUrl.equals(url)){
            if(result && filePath != null){
                Intent intent = new Intent(MainActivity.this, CheckCameraPermissionActivity.class);
                intent.putExtra("imagePath",filePath);
                startActivity(intent);
            }
            arImageUrl = null;
        }else{
            sendJS("Native.callEnd_loadImage()");
        }
    }

    /**
     * One comma-separated flag per button in order, "0" disabling and any other value enabling;
     * e.g. "1,0,1" enables button1, disables button2 and enables button3, leaving the rest
     * unchanged. Flags beyond the sixth are ignored.
     */
    private void setFooterMenuStatus(String param){
        String[] arr = param.split(",");
        if(arr!=null){
            for(int i=0;i<arr.length;i++){
                boolean isDisable = arr[i].equals("0") ? true : false;
                switch (i){
                    case 0:
                        button1.setEnabled(!isDisable);
                        break;
                    case 1:
                        button2.setEnabled(!isDisable);
                        break;
                    case 2:
                        button3.setEnabled(!isDisable);
                        break;
                    case 3:
                        button4.setEnabled(!isDisable);
                        break;
                    case 4:
                        button5.setEnabled(!isDisable);
                        break;
                    case 5:
                        button6.setEnabled(!isDisable);
                        break;
                }
            }
        }
    }

    /**
     * Returns the saved device id or creates one: the MD5 digest of a random UUID written as 32
     * lowercase hex characters. The id is saved and kept until resetDeviceIDAndReLogin clears it.
     */
    public String getDeviceId_2() {
        String deviceUniqueIdentifier = Util.getValue(this, "device_id", null);
        if (null == deviceUniqueIdentifier || deviceUniqueIdentifier.length() == 0) {
            try {
                String value = UUID.randomUUID().toString();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(value.getBytes());
                byte messageDigest[] = digest.digest();

                StringBuilder builder = new StringBuilder();
                for (int i=0; i<messageDigest.length; i++) {
                    // Pads each byte to two hex digits, e.g. 0x0A becomes "0a" rather than "a".
                    if ((messageDigest[i] & 0xFF) < 0x10) builder.append("0");
                    builder.append(Integer.toHexString(messageDigest[i] & 0xFF));
                }
                deviceUniqueIdentifier = builder.toString();
            } catch (GeneralSecurityException gse) {
            }
            // If MD5 is not available, a plain random UUID string is used instead.
            if(deviceUniqueIdentifier == null || deviceUniqueIdentifier.length() == 0){
                deviceUniqueIdentifier = UUID.randomUUID().toString();
            }
            Util.saveValue(this, "device_id", deviceUniqueIdentifier);
        }
        return deviceUniqueIdentifier;
    }

    /**
     * In the Google build, requires a connected billing client, resets the per-purchase state and
     * queries the product details; on an OK, non-empty result the price is stored and the details
     * are posted to the handler, which starts the purchase flow. A failed or empty query ends
     * silently. The Amazon build hands the id straight to PurchasingService.
     */
    protected void buyProduct(String productId){
        if(!ZenvovexConfig.IS_AMAZON_VERSION){
            if(!iabSetupSuccess || billingClient == null){
                complain("申し訳ございません、課金システム初期化失敗しました。");
                return;
            }

            googleIapDataMap.clear();
            item_price_amount_micros = "0";
            item_price_currency_code = "0";
            try {
                ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsList) -> {
                            MyLog.i("nanoha", "queryProductDetailsAsync:"+billingResult.getResponseCode());
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList.size() > 0){
                                ProductDetails product = productDetailsList.get(0);

                                // The price stays in micros, e.g. 120000000 micros;
                                // sendReceiptToServer divides by 1,000,000 for Adjust revenue,
                                // giving 120.0.
                                item_price_amount_micros = product.getOneTimePurchaseOfferDetails().getPriceAmountMicros()+"";
                                item_price_currency_code = product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                                MyLog.i("nanoha", "start buy product id:" + productId+", price_amount_micros:"+item_price_amount_micros+", price_currency_code:"+item_price_currency_code);
                                currentBuyProductId = productId;
                                Message msg = Message.obtain(handler, MESSAGE_IAB_BUY_PRODUCT, product);
                                msg.sendToTarget();
                            }
                        }
                );
            } catch (Exception e) {
                MyLog.e("nanoha","buy product error:"+e);
            }
        }else{
            PurchasingService.purchase(productId);
        }

    }

    /**
     * Joins signature and receipt with the same ten-character separator that
     * checkAndSendUnhandleReceipts splits on and that the upload methods rebuild to remove the
     * entry, so the three must stay identical.
     */
    private void saveReceiptToLocal(String signature,String receipt){
        if(signature!=null && receipt!=null){
            String saveReceipt = signature+"@@@@@@@@@@"+receipt;
            Util.addNeedSendReceipt(this,saveReceipt);
        }
    }

    /**
     * Called once a stored receipt has been retried three times: posts it to the Google purchase
     * error endpoint. A response containing "success" removes the stored receipt and resets the
     * checked count; on failure the entry stays, so the next check sends it here again.
     */
    private void sendWillAbandonedReceiptToServer(String signature,String receipt){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(this));
        addBasicAuth(client);
        client.addHeader("User-Agent",userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");

        RequestParams params = new RequestParams();

        String saveReceipt = signature+"@@@@@@@@@@"+receipt;
        MyLog.d("nanoha", "saveReceipt:" + saveReceipt);

        try {
            // Both values are passed through URLEncoder before being added, in the same form
            // sendReceiptToServer sends.
            String signature1 = URLEncoder.encode(signature,"utf-8");
            String receipt1 = URLEncoder.encode(receipt,"utf-8");
            params.put("signature",signature1);
            params.put("receipt",receipt1);
        }catch (Exception e){
            MyLog.e("nanoha","billing: encode receipt error:"+e);
            e.printStackTrace();
            return;
        }

        String url = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/google_purchase_error";
        MyLog.d("nanoha", "billing: url:" + url + ", userAgent:" + userAgent);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = new String(responseBody);
                MyLog.d("nanoha","billing: sendWillAbandonedReceiptToServer result:"+responseStr);
                if(responseStr.contains("success")){
                    Util.removeNeedSendReceipt(MainActivity.this,saveReceipt);
                    Util.setReceiptCheckedCount(MainActivity.this,0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                hideProgress();
                MyLog.d("nanoha","billing: sendWillAbandonedReceiptToServer onFailure:"+statusCode+", "+error);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Posts the Amazon user id and receipt to the Amazon purchase error endpoint, unencoded; the
     * response is not checked.
     */
    public void sendAmazonPurchaseErrorToServer(String userId,String receipt){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(this));
        addBasicAuth(client);
        client.addHeader("User-Agent",userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");

        RequestParams params = new RequestParams();
        params.put("userId",userId);
        params.put("receipt",receipt);

        String url = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"api/amazon_purchase_error";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }


    /**
     * Uploads a receipt for server verification. A response containing "success" logs Firebase
     * purchase events, removes the stored receipt, resets the checked count and reports 1020 or
     * 1001 to the page; any other response or a request failure reports 1000 and keeps the receipt
     * for a later resend. The progress dialog is hidden in both cases.
     */
    public void sendReceiptToServer(String signature, String receipt, String price_amount_micros, String price_currency_code){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(this));
        addBasicAuth(client);
        client.addHeader("User-Agent",userAgent);
        client.addHeader("Content-Type","application/x-www-form-urlencoded");
        client.addHeader("charset","utf-8");

        RequestParams params = new RequestParams();

        // Rebuilt so the success handler can remove exactly the entry saveReceiptToLocal stored.
        String saveReceipt = signature+"@@@@@@@@@@"+receipt;
        MyLog.d("nanoha", "saveReceipt:" + saveReceipt);

        try {
            String signature1 = URLEncoder.encode(signature,"utf-8");
            String receipt1 = URLEncoder.encode(receipt,"utf-8");
            params.put("signature",signature1);
            params.put("receipt",receipt1);
            params.put("price_amount_micros",price_amount_micros);
            params.put("price_currency_code",price_currency_code);
        }catch (Exception e){
            MyLog.e("nanoha","billing: encode receipt error:"+e);
            e.printStackTrace();
            return;
        }


        String url = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+ IAP_CHECK_SERVER_URL;
        MyLog.d("nanoha", "billing: url:" + url + ", userAgent:" + userAgent);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = new String(responseBody);
                MyLog.d("nanoha","billing: check billing receipt result:"+responseStr);

                if(responseStr.contains("success")){
                    //send firebase event
                    sendFirebasePurchaseEvent(responseStr);

                    Util.removeNeedSendReceipt(MainActivity.this,saveReceipt);
                    Util.setReceiptCheckedCount(MainActivity.this,0);

                    if(responseStr.contains("is_google_play_points")){
                        sendPurchaseStatusToServer(PURCHASE_RESULT_SUCCESS_GOOGLE_POINTS);
                    }else{
                        sendPurchaseStatusToServer(PURCHASE_RESULT_SUCCESS);
                    }

                    // The Amazon build passes the receipt argument to notifyFulfillment as the
                    // receipt id; the Google build reports revenue to Adjust instead.
                    if(ZenvovexConfig.IS_AMAZON_VERSION){
                        PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
                    }else{
                        if(price_amount_micros != null){
                            try {
                                long amountMicros = Long.parseLong(price_amount_micros);
                                // Converts micros to currency units, e.g. 120000000 gives 120.0,
                                // tracked with currency "JPY" and the receipt as order id; resends
                                // from checkAndSendUnhandleReceipts pass "0" and so report 0.0.
                                double price = amountMicros/1000000.0d;
                                try {
                                    MyLog.i("nanoha","send adjust revenue price:"+price);
                                    AdjustEvent adjustEvent = new AdjustEvent("jajjh8");
                                    adjustEvent.setRevenue(price, "JPY");
                                    adjustEvent.setOrderId(receipt);
                                    Adjust.trackEvent(adjustEvent);
                                }catch (Exception e){
                                    MyLog.e("nanoha","send adjust revenue error:"+e);
                                }
                            } catch (Exception e) {
                                MyLog.e("nanoha","send adjust revenue error:"+e);
                            }
                        }
                    }
                }else{
                    MyLog.d("nanoha", "sendPurchaseStatusToServer PURCHASE_RESULT_SERVER_CHECK_FAIL");
                    sendPurchaseStatusToServer(PURCHASE_RESULT_SERVER_CHECK_FAIL);
                }
                hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                hideProgress();
                MyLog.d("nanoha","billing: check billing onFailure:"+statusCode+", "+error);
                sendPurchaseStatusToServer(PURCHASE_RESULT_SERVER_CHECK_FAIL);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Forwards the recognition-success broadcast to the page as
     * Native.sevenFairRecognizeSuccess().
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if("sevenfair_recognize_success".equals(intent.getAction())){
                String js = "Native.sevenFairRecognizeSuccess();";
                MyLog.i("nanoha", "receive sevenfair_recognize_success broadcast:"+js);
                sendJS(js);
            }
        }
    };

    /**
     * After a successful Twitter login the saved share is repeated, provided share text was saved;
     * returning from location settings re-runs the GPS check. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d("nanoha","onActivityResult:"+requestCode+","+resultCode+","+data);
        if(requestCode == REQUEST_TWITTER_LOGIN){
            if(resultCode == TwitterLoginActivity.RESULT_LOGIN_SUCCESS && tmpInitialText != null){
                shareToTwitter(tmpLeft,tmpTop,tmpRight,tmpBottom,tmpInitialText);
            }
        }else if(requestCode == REQUEST_GPS_PERMISSION){
            checkGPSPermissionForARView();
        }
    }

    /**
     * complain prefixes "Error: " and delegates to alert, which shows a dialog with a single OK
     * button.
     */
    void complain(String message) {
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        MyLog.d("nanoha","Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * true selects the login-failure text, whose retry button calls login again; false selects the
     * unstable-network text.
     */
    public void showNetworkErrorAlert(boolean showLoginErrorAlert){
        String title="通信エラー";
        String message = showLoginErrorAlert ? "ログイン失敗しました。時間をおいて再度お試しください。" :  "ネットワークが不安定です。時間をおいて再度お試しください。";
        showNetworkErrorAlertBase(showLoginErrorAlert,message,title);
    }

    /**
     * Skipped while the activity is finishing. The dialog is built on the UI thread and is not
     * cancelable; its retry button either logs in again or re-checks the network and shows the
     * error again if it is still down.
     */
    private void showNetworkErrorAlertBase(final boolean showLoginErrorAlert, final String msg, final String title){
        if(isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                bld.setCancelable(false);
                bld.setMessage(msg);
                bld.setTitle(title);
                bld.setNeutralButton("リトライ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(showLoginErrorAlert){
                            login();
                        }else{
                            if(!Util.isNetworkConnected(MainActivity.this)){
                                handler.sendEmptyMessage(MESSAGE_SHOW_NETWORK_ERROR);
                            }
                        }
                    }
                });
                bld.create().show();
            }
        });
    }

    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * activity, the main thread; the timer, network and billing callbacks post here to touch views
     * or start follow-up work.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_STOP_TOUCH_EFFECT){
                // Stops the touch effect 400 ms after the last touch, as scheduled by
                // initTouchEffect.
                if(touchEffectAnim.isRunning()){
                    touchEffectAnim.stop();
                }
                touchEffectView.setVisibility(View.GONE);
            }else if(msg.what == MESSAGE_CHECK_SEND_TOKEN){
                checkAndSendDeviceToken();
            }else if(msg.what == MESSAGE_HIDE_PROGRESS){
                // The dismiss is guarded because the dialog window may already be gone when the
                // delayed message arrives.
                if(progressDialog != null && progressDialog.isShowing()){
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        MyLog.e("nanoha","progressDialog dismiss error:"+e);
                    }
                }
            }else if(msg.what == MESSAGE_CHECK_UNSEND_RECEIPT){
                checkAndSendUnhandleReceipts();
            }else if(msg.what == MESSAGE_SHOW_NETWORK_ALERT_TRUE){
                showNetworkErrorAlert(true);
            }else if(msg.what == MESSAGE_SHOW_NETWORK_ALERT_404){
                showNetworkErrorAlertBase(true,"ただいま緊急メンテナンスを行っています。メンテナンス中はゲームをプレイすることができません。ご利用のユーザー様にはご迷惑をおかけしますこと深くお詫び申し上げます。","緊急メンテナンス");
            }else if(msg.what == MESSAGE_SEND_REMAIN_SEGMENTLOG){
                MyLog.i("nanoha", "send segment log: remain");
                sendSegmentLog("remain");
            }else if(msg.what == MESSAGE_SHOW_NETWORK_ERROR){
                showNetworkErrorAlertBase(false,"ネットワークが不安定です。時間をおいて再度お試しください。","通信エラー");
            }else if(msg.what == MESSAGE_IAB_BUY_PRODUCT){
                ProductDetails productDetails = (ProductDetails)msg.obj;
                // Uses the first subscription offer token when the product has one and an empty
                // token otherwise, which is the case for the in-app products this class queries.
                String offerToken = productDetails.getSubscriptionOfferDetails()!=null
                        && productDetails.getSubscriptionOfferDetails().size() > 0 ?
                        productDetails.getSubscriptionOfferDetails().get(0).getOfferToken() : "";
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                // Shows progress before launching; onPurchasesUpdated and the consume and upload
                // callbacks hide it again.
                showProgress();
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                billingClient.launchBillingFlow(mainActivity, billingFlowParams);
            }else if(msg.what == MESSAGE_IAB_SEND_STATUS_TO_SERVER){
                String p = (String)msg.obj;
                handleSendPurchaseStatusToServer(p);
            }else if(msg.what == MESSAGE_IAB_SEND_RECEIPT_TO_SERVER){
                String purchaseToken = (String)msg.obj;
                // Nothing is sent when the token is not in the map, for instance after a newer
                // buyProduct has cleared it.
                if(googleIapDataMap.containsKey(purchaseToken)){
                    String signature = googleIapDataMap.get(purchaseToken).get(0);
                    String originalJson = googleIapDataMap.get(purchaseToken).get(1);
                    sendReceiptToServer(signature,originalJson,item_price_amount_micros,item_price_currency_code);
                }
            }
        }
    };

    /**
     * Despite its name, delivers the result code to the page rather than a server: the handler
     * calls handleSendPurchaseStatusToServer, which sends e.g. "Native.purchaseResult(1002)" for
     * PURCHASE_RESULT_FAIL.
     */
    public void sendPurchaseStatusToServer(String purchaseStatus){
        MyLog.d("nanoha","sendPurchaseStatusToServer:"+purchaseStatus);
        Message msg = Message.obtain(handler, MESSAGE_IAB_SEND_STATUS_TO_SERVER, purchaseStatus);
        msg.sendToTarget();
    }

    public void handleSendPurchaseStatusToServer(String purchaseStatus){
        String js = "Native.purchaseResult("+purchaseStatus+")";
        sendJS(js);
    }

    /**
     * loadUrl and sendJS are provided by the subclass that owns the web page; every reply to the
     * page in this class passes through sendJS.
     */
    protected abstract void loadUrl(String url);

    protected abstract void sendJS(String js);

    //Public methods
    public abstract void synCookies(Context context, String url, String cookies);

    /**
     * Replaces the pending bp or lp notification with one at c, preloading its sound without the
     * ".m4a" suffix. Alarms less than a minute away are not set. Action "bpRestore" or "lpRestore"
     * with request code 0 allows one pending alarm per kind, and FLAG_UPDATE_CURRENT replaces the
     * extras of an existing one.
     */
    protected void scheduleLpBpRestoreNotification(Calendar c, String content,String sound,boolean isBp){
        if(c!=null){
            MyLog.d("nanoha","scheduleLpBpRestoreNotification, content:"+content);
            cancelLpBpRestoreNotification(isBp);
            if(sound!=null && sound.length() > 0){
                String soundName = sound.replace(".m4a","");
                soundManager.loadSound(soundName);
            }
            Calendar c1 = Calendar.getInstance();
            // Despite its name this holds milliseconds: a 70-second interval gives about 70000,
            // which passes the 60000 check, while 30 seconds gives about 30000 and returns.
            long seconds = c.getTimeInMillis() - c1.getTimeInMillis();
            MyLog.d("nanoha", "LP/BP notification, content:" + content+", after seconds:"+seconds);
            if(seconds < 60000){//1分以内の予約は行わない
                return;
            }
            Intent intent = new Intent(this, AlarmReceiver.class);
            if(isBp){
                intent.setAction("bpRestore");
            }else{
                intent.setAction("lpRestore");
            }
            intent.putExtra("content", content);
            intent.putExtra("sound", sound);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            if(alarmManager!=null){
                // From Android M, setAndAllowWhileIdle lets the alarm fire in Doze; older versions
                // use plain set.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                }else{
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                }
            }
        }
    }

    /**
     * Rebuilds a PendingIntent with the same component, action and request code 0 as the
     * scheduling method; PendingIntent matching ignores extras, so this finds the alarm that was
     * set and cancels it.
     */
    private void cancelLpBpRestoreNotification(boolean isBp){
        Intent intent = new Intent(this, AlarmReceiver.class);
        if(isBp){
            intent.setAction("bpRestore");
        }else{
            intent.setAction("lpRestore");
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if(alarmManager!=null){
            alarmManager.cancel(pendingIntent);
        }
    }


    /**
     * Alarms set without a key share the fixed key "10086".
     */
    private void scheduleAlarmTimerNotification(String time,String msg,String sound){
        scheduleAlarmTimerNotification(time,msg,sound,"10086");
    }

    /**
     * Sets a daily-time notification named by key, replacing any earlier alarm with that key. The
     * time must be "H:m" with hour 0 to 24 and minute 0 to 59, otherwise nothing is scheduled. The
     * key is the intent action and, when numeric, also the request code; non-numeric keys keep
     * request code 0, and distinct actions still keep their alarms apart.
     */
    public void scheduleAlarmTimerNotification(String time,String msg,String sound,String key){
        MyLog.i("nanoha", "wish fireTime:" + time+", content:"+msg+", soundName:"+sound+", key:"+key);

        if(key == null || key.length()==0){
            return;
        }
        cancelAlarmTimerNotification(key);
        if(sound!=null && sound.length() > 0){
            String soundName = sound.replace(".m4a","");
            soundManager.loadSound(soundName);
        }

        int hour=-1,minute=-1;
        try {
            String[] ts = time.split(":");
            if(ts.length==2){
                hour = Integer.parseInt(ts[0]);
                minute = Integer.parseInt(ts[1]);
            }
        } catch (Exception e) {
        }

        if(hour < 0 || hour > 24 || minute < 0 || minute >= 60){
            MyLog.e("nanoha", "fire time error, "+hour+":"+minute);
            return;
        }

        Calendar fireDate = Calendar.getInstance();
        fireDate.set(Calendar.HOUR_OF_DAY, hour);
        fireDate.set(Calendar.MINUTE, minute);
        fireDate.set(Calendar.SECOND, 0);
        fireDate.set(Calendar.MILLISECOND, 0);
        //現在の時刻の1分前以前の時間になっていないかチェック。現在より過去の時刻が選択されたら、アラームを翌日にセット
        Calendar c = Calendar.getInstance();
        // Moves the alarm to tomorrow unless it is more than a minute ahead, e.g. at 15:50:30 a
        // time of 15:51 is only 30000 ms ahead and goes to tomorrow, while 16:00 stays today.
        if(c.getTimeInMillis() - fireDate.getTimeInMillis() > -60000){
            fireDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        MyLog.i("nanoha","currentDate:" + c.getTime() + ", fireDate:" + fireDate.getTime());

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(key);
        intent.putExtra("content", msg);
        intent.putExtra("sound", sound);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            pendingIntent = PendingIntent.getBroadcast(this,
                    Integer.parseInt(key),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            MyLog.e("nanoha", "set alarm pending intent error: "+e);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if(alarmManager != null){
            // Before Android M the alarm repeats daily; from M on it fires once, while idle if
            // needed.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireDate.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent);
            }else{
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireDate.getTimeInMillis(), pendingIntent);
            }
            MyLog.i("nanoha", "set alarm success");
        }

    }

    /**
     * Cancels the fixed-key alarm and the alarms with keys "0" to "129", each rebuilt with the
     * matching request code; alarms with keys outside that range are left in place.
     */
    protected void cancelAllAlarmTimerNotification(){
        cancelAlarmTimerNotification();
        MyLog.i("nanoha", "cancelAllAlarmTimerNotification");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if(alarmManager != null){
            try {
                for(int i=0;i<130;i++){
                    Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    intent.setAction(""+i);
                    PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), i, intent,
                            PendingIntent.FLAG_IMMUTABLE);

                    alarmManager.cancel(pendingIntentCancel);
                }
            } catch (Exception e) {
                MyLog.e("nanoha", "cancelAllAlarmTimerNotification e:"+e);
            }
        }
    }

    private void cancelAlarmTimerNotification(){
        cancelAlarmTimerNotification("10086");
    }

    /**
     * Must build the same action and request code as scheduleAlarmTimerNotification: the parsed
     * key when numeric, 0 otherwise.
     */
    private void cancelAlarmTimerNotification(String key){
        if(key == null || key.length()==0){
            return;
        }
        MyLog.i("nanoha", "cancelAlarmTimerNotification:"+key);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction(key);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent = PendingIntent.getBroadcast(this,
                    Integer.parseInt(key),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if(alarmManager!=null){
            alarmManager.cancel(pendingIntent);
        }
    }

    public void showProgress(){
        showProgress("");
    }

    /**
     * Dismisses any visible dialog, then creates the new one on the UI thread unless the activity
     * is finishing; progressDialog is assigned inside that runnable, so it is set only once the
     * runnable has run.
     */
    private void showProgress(final String msg){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(progressDialog == null){
            if(!isFinishing()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(MainActivity.this,"",msg);
                    }
                });
            }
        }
    }

    /**
     * Dismissal happens through the handler 500 ms later and closes whatever dialog progressDialog
     * refers to at that moment.
     */
    public void hideProgress(){
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_PROGRESS,500);
    }

    private void toast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a MIME type from the file extension, e.g. "a.jpeg" gives image/jpeg and "a.mp4" gives
     * video/mpeg4; any unlisted extension, such as ".gif", falls back to image/png.
     */
    protected String getMimeTypeByFile(File file) {
        String url = file.getPath();
        String mime;
        if (url.endsWith(".png")) {
            mime = "image/png";
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            mime = "image/jpeg";
        } else if (url.endsWith(".js")) {
            mime = "application/x-javascript";
        } else if (url.endsWith(".css")) {
            mime = "text/css";
        } else if (url.endsWith(".m4v") || url.endsWith(".mp4")) {
            mime = "video/mpeg4";
        } else {
            mime = "image/png";
        }
        return mime;
    }

    /**
     * Shows the text and screenshot for editing. Cancel answers Native.shareTwitterResponse(0);
     * posting shows a loading dialog and uploads through TwitterHelperMethods. Success answers 1,
     * a 401 logs out of Twitter and repeats the share with the saved arguments, and any other
     * failure answers 0.
     */
    protected void showTweetDialog(String text, final String imagePath){
        AlertDialog tweetDialog = new AlertDialog.Builder(MainActivity.this,
                R.style.MyAlertDialogStyle).create();
        tweetDialog.setCancelable(true);
        tweetDialog.setTitle("Twitter");

        View twitterView = getLayoutInflater().inflate(R.layout.view_tweet_dialog, null);
        final TextView tv = twitterView.findViewById(R.id.textView);
        tv.setText(text);
        ImageView iv = twitterView.findViewById(R.id.imageView);
        iv.setImageURI(Uri.fromFile(new File(imagePath)));
        tweetDialog.setView(twitterView);
        tweetDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendJS("Native.shareTwitterResponse(0)");
                    }
                });
        tweetDialog.setButton(DialogInterface.BUTTON_POSITIVE, "投稿",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mAlertDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle).create();
                        mAlertDialog.setCancelable(false);
                        mAlertDialog.setTitle("");
                        View loadingText = getLayoutInflater().inflate(R.layout.view_loading, null);
                        TextView messageText = loadingText.findViewById(R.id.messageTextViewFromLoading);
                        messageText.setText("Twitterにシェア中...");
                        mAlertDialog.setView(loadingText);
                        mAlertDialog.show();

                        String status = tv.getText().toString();
                        TwitterHelperMethods.postToTwitterWithImage(MainActivity.this,
                                MainActivity.this, imagePath, status, new TwitterHelperMethods.TwitterCallback() {
                                    @Override
                                    public void onFinished(Boolean success,int responseCode) {
                                        if (mAlertDialog != null) {
                                            mAlertDialog.dismiss();
                                        }
                                        Log.d("nanoha","----------------response----------------"+success);
                                        if (success) {
                                            sendJS("Native.shareTwitterResponse(1)");
                                        } else {
                                            if(responseCode == 401){
                                                TwitterLoginActivity.logOutOfTwitter(MainActivity.this);
                                                shareToTwitter(tmpLeft,tmpTop,
                                                        tmpRight,tmpBottom,tmpInitialText);
                                            }else{
                                                sendJS("Native.shareTwitterResponse(0)");
                                            }
                                        }
                                    }
                                });
                    }
                });

        tweetDialog.show();

        // Sized after show() so the attributes apply to the created window: full display width and
        // half its height.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = tweetDialog.getWindow().getAttributes();
        lp.height = (int) (display.getHeight() * 0.5d);
        lp.width = display.getWidth();
        tweetDialog.getWindow().setAttributes(lp);
    }

    /**
     * Saves the arguments first so a login round trip or a 401 retry can repeat the same share.
     * When not logged in to Twitter it starts the login screen for REQUEST_TWITTER_LOGIN instead
     * of taking the screenshot.
     */
    public void shareToTwitter(float left,float top,float right,float bottom,String initialText){
        tmpLeft = left;
        tmpTop = top;
        tmpRight = right;
        tmpBottom = bottom;
        tmpInitialText = initialText;

        if(TwitterLoginActivity.isActive(this)){
            try {
                String savePath = takeScreenshot(left,top,right,bottom);
                if(savePath != null){
                    showTweetDialog(initialText,savePath);
                }else{
                    Log.e("nanoha","screenshot is null");
                    Toast.makeText(this, "スクリーンショット失敗しました", Toast.LENGTH_SHORT).show();
                }
            }catch (final Exception e) {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                Toast.makeText(this, "ERROR:" + e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }else{
            Intent intent = new Intent(this, TwitterLoginActivity.class);
            startActivityForResult(intent,REQUEST_TWITTER_LOGIN);
        }
    }

    /**
     * The bitmap is copied with createBitmap before the drawing cache is disabled, so it stays
     * valid after the cache is released.
     */
    protected Bitmap getViewScreenShot(){
        View rootView = getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Crops the current screen and writes it as a JPEG at quality 100 to a fixed file under the
     * app's files directory, replacing the previous screenshot. Any failure, including a crop with
     * non-positive size, returns null.
     */
    protected String takeScreenshot(float left,float top,float right,float bottom) {
        String savePath = getFilesDir()+"/screenshot.jpg";
        Log.i("nanoha", "save screenshot to:" + savePath);

        String screenshotFilePath = savePath;

        try {
            Bitmap wholeScreenBitmap = getViewScreenShot();
            if (wholeScreenBitmap != null) {
                float _left,_top,_right,_bottom;
                // Each fraction must lie in [0, 1); anything else, such as 1.0 or -0.1, becomes 0.
                if(left >= 0 && left < 1.0){
                    _left = left;
                }else{
                    _left = 0.0f;
                }

                if(top >= 0 && top < 1.0){
                    _top = top;
                }else{
                    _top = 0.0f;
                }

                if(right >= 0 && right < 1.0){
                    _right = right;
                }else{
                    _right = 0.0f;
                }

                if(bottom >= 0 && bottom < 1.0){
                    _bottom = bottom;
                }else{
                    _bottom = 0.0f;
                }

                float width = wholeScreenBitmap.getWidth();
                float height = wholeScreenBitmap.getHeight();

                boolean hasMenu = this instanceof MainActivityWebView ? true : false;

                // In MainActivityWebView the 54 dp menu bar is left out of the height, e.g. 162 px
                // at a density of 3.
                if(hasMenu){
                    float dp = 54f;
                    float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
                    // leave out the menu bar height
                    height = height - fpixels;
                }

                int x = (int)(width * _left);
                int y = (int)(height * _top);

                // left and top are offsets, right and bottom are fractions trimmed from the far
                // edges: a 1080x1920 screen with 0.1, 0.2, 0.1, 0.3 gives x 108, y 384, w 864, h
                // 960.
                int w = (int)(width - x - width * _right);
                int h = (int)(height - y - height * _bottom);

                Bitmap canvasBitmap = Bitmap.createBitmap(wholeScreenBitmap, x, y, w, h);

                File imageFile = new File(savePath);

                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                    int quality = 100;
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    outputStream.flush();
                }
            }
        } catch (Throwable e) {
            Log.e("nanoha", "take screenshot failed:" + e.getMessage());
            screenshotFilePath = null;
        }

        return screenshotFilePath;
    }

    /**
     * Payload "screen&class", URL-decoded first; it must split into exactly two parts, passed as
     * screen name and class override.
     */
    private void sendFirebaseScreenEvent(String url){
        String s = url.replace("nogikoijs://firebase_screen?", "");

        try {
            String st = URLDecoder.decode(s, "utf-8");
            String[] params = st.split("&");
            if(params.length == 2){
                mFirebaseAnalytics.setCurrentScreen(this, params[0],params[1]);
                MyLog.i("nanoha","sendFirebaseScreenEvent success");
            }
        }catch (Exception e){
            MyLog.e("nanoha","sendFirebaseScreenEvent error:"+e);
        }
    }

    /**
     * Reads "firebase_user_property" as an array of {"property_name": N, "params": {N: value}},
     * taking each value from params under the property's own name. If array parsing throws, it
     * retries the field as a single object of the same shape; a missing field only logs.
     */
    protected void sendFirebaseLoginUserProperty(JSONObject jsonObject){
        try {
            if(!jsonObject.has("firebase_user_property")){
                MyLog.i("nanoha", "login response did not contains firebase_user_property.");
                return;
            }
            JSONArray ja = jsonObject.getJSONArray("firebase_user_property");

            for (int i=0;i<ja.length();i++){
                JSONObject obj = ja.getJSONObject(i);
                String event_name = obj.getString("property_name");
                JSONObject objParams = obj.getJSONObject("params");
                String value = objParams.getString(event_name);

                mFirebaseAnalytics.setUserProperty(event_name, value);
                MyLog.i("nanoha","sendFirebaseLoginUserProperty success");
            }
        } catch (Exception e){
            MyLog.e("nanoha", "sendFirebaseLoginUserProperty error:" + e+",  not array");

            try {
                JSONObject obj = jsonObject.getJSONObject("firebase_user_property");
                String event_name = obj.getString("property_name");
                JSONObject objParams = obj.getJSONObject("params");
                String value = objParams.getString(event_name);

                mFirebaseAnalytics.setUserProperty(event_name, value);
                MyLog.i("nanoha","sendFirebaseLoginUserProperty success");
            }catch (Exception e1){
                MyLog.e("nanoha", "sendFirebaseLoginUserProperty error:" + e1);
            }
        }
    }


    /**
     * Logs each entry of "firebase_event", as an array or else as a single object, under its
     * "event_name", with every "params" value added to the bundle as a string; the test method
     * below shows the array form.
     */
    protected void sendFirebasePurchaseEvent(String responseStr){
        try {
            JSONObject root = new JSONObject(responseStr);
            JSONArray ja = root.getJSONArray("firebase_event");

            for (int i=0;i<ja.length();i++){
                JSONObject obj = ja.getJSONObject(i);
                String event_name = obj.getString("event_name");


                Bundle bundle = new Bundle();
                JSONObject objParams = obj.getJSONObject("params");
                Iterator<String> it = objParams.keys();

                while (it.hasNext()){
                    String key = it.next();
                    String jsonStr = objParams.getString(key);
                    bundle.putString(key, jsonStr);
                }
                mFirebaseAnalytics.logEvent(event_name, bundle);
                MyLog.i("nanoha","sendFirebase purchase event success");
            }
        } catch (Exception e){
            MyLog.e("nanoha", "send purchase firebase event error:" + e+",  not array");

            try {
                JSONObject root = new JSONObject(responseStr);
                JSONObject obj = root.getJSONObject("firebase_event");
                String event_name = obj.getString("event_name");
                Bundle bundle = new Bundle();
                JSONObject objParams = obj.getJSONObject("params");
                Iterator<String> it = objParams.keys();
                while (it.hasNext()){
                    String key = it.next();
                    String jsonStr = objParams.getString(key);
                    bundle.putString(key, jsonStr);
                }
                mFirebaseAnalytics.logEvent(event_name, bundle);
                MyLog.i("nanoha","sendFirebase purchase event success");
            }catch (Exception e1){
                MyLog.e("nanoha", "send purchase firebase event error:" + e1);
            }
        }
    }

    /**
     * Payload "key=NAME&k1=v1&...": the value of the first pair is the event name, whatever its
     * key, and the following pairs become string parameters. A following pair without "=" throws,
     * so the event is not logged; e.g. "event_name=ev&p1=111" logs "ev" with p1 "111".
     */
    private void sendFirebaseEvent(String url){
        String s = url.replace("nogikoijs://firebase_event?", "");
        try {
            String st = URLDecoder.decode(s, "utf-8");
            String[] params = st.split("&");
            if(params.length >= 2){
                String[] names = params[0].split("=");
                if(names.length == 2){
                    String event_name = names[1];
                    Bundle bundle = new Bundle();
                    for(int i=1;i<params.length;i++){
                        names = params[i].split("=");
                        bundle.putString(names[0], names[1]);
                    }
                    mFirebaseAnalytics.logEvent(event_name, bundle);
                    MyLog.i("nanoha","sendFirebaseEvent success");
                }
            }
        }catch (Exception e){
            MyLog.e("nanoha", "sendFirebaseEvent error:" + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two receivers registered in this class and lets the subclass release its
        // web view; the managers are dropped afterwards, so nothing that uses soundManager may run
        // after this.
        super.onDestroy();
        MyLog.d("nanoha","MainActiviyWebView on Destory!");
        unregistNetworkReceiver();
        clearWebView();
        unregisterReceiver(broadcastReceiver);
        soundManager = null;
        downloadManager = null;
        MyLog.i("nanoha","MainActiviyWebView on Destory finish");
    }

    /**
     * Subclass hook called from onDestroy to release the web page.
     */
    protected abstract void clearWebView();

    /**
     * The test methods below exercise single commands or managers directly, mostly with fixed
     * arguments.
     */
    protected void testPlayVoice(){
        soundManager.playVoice("bgm_live");
    }

    protected void testStopVoice(){
        soundManager.stopVoice();
    }

    /**
     * Same reply as the getCurrentWebViewCategory command.
     */
    protected void testGetCurrentWebViewCategory(){
        if(this instanceof MainActivityWebView){
            MyLog.i("nanoha","Current is webView");
            sendJS("native.requestWebViewCategoryCallback(0)");
        }else{
            MyLog.i("nanoha","Current is crossView");
            sendJS("native.requestWebViewCategoryCallback(1)");
        }
    }

    /**
     * Feeds a fixed four-field payload through the same parsing as the setAlertTimeWithKey
     * command; its time is 15:51 and its key 12, so the alarm uses request code 12.
     */
    protected void testScheduleAlarm(){
        String url = "nogikoijs://setAlertTimeWithKey?15:51,%E9%BD%8B%E8%97%A4 %E9%A3%9B%E9%B3%A5%EF%BC%9A%E3%81%8A%E3%81%AF%E3%82%88%E3%81%86%EF%BD%9E%E3%80%81%E3%81%A1%E3%82%83%E3%82%93%E3%81%A8%E8%B5%B7%E3%81%8D%E3%81%A6%E3%82%8B%EF%BC%9F,morning_12.m4a,12";
        String content = url.replace("nogikoijs://setAlertTimeWithKey?", "");
        MyLog.d("nanoha","setAlertTimeWithKey time:"+content);
        if(content!=null && content.length() > 0){
            try{
                content = URLDecoder.decode(content,"utf-8");
                String[] param = content.split(",");
                if(param.length == 4){
                    scheduleAlarmTimerNotification(param[0],param[1],param[2],param[3]);
                }
            }catch (Exception e){
            }
        }

    }

    protected void testDownload(){
        downloadManager.downloadFile("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298");
    }

    protected void testOpenARView(){
        openARViewUrl = "http://www.test.com";
        checkAllPermissionForARViewOpen();
    }

    /**
     * Same logic as the newGacha command, always with "1".
     */
    protected void testShowGachaMark(){
        String s = "nogikoijs://newGacha?1".replace("nogikoijs://newGacha?", "");
        if(s != null && s.equals("1")){
            setGachaMarkDisplay(true);
        }else{
            setGachaMarkDisplay(false);
        }
    }

    /**
     * Mirrors the arcamera command: sets the pending URL, then downloads it.
     */
    protected void testARCamera(){
        String url = "http://203.0.113.20/assets/img/member/story/n26_05_a.png";
        arImageUrl = url;
        downloadManager.downloadFile(url);
    }

    /**
     * Mirrors openUrlInNewPage with the "#mypage" path.
     */
    protected void testOpenInNewUrl(){
        String jumpUrl = Util.urlHttpToHttps(ZenvovexConfig.MAIN_URL)+"#mypage";
        Intent intent = new Intent(this, MainActivityWebView.class);
        intent.putExtra("userId", userId);
        intent.putExtra("jumpUrl", jumpUrl);
        startActivity(intent);
        finish();
    }

    protected void testDownloadSound(){
        soundManager.playBgm("helloworld");
    }

    protected void testPlayBgm(){
        soundManager.playBgm("bgm_main");
    }

    /**
     * Schedules under the fixed key at 06:16.
     */
    protected void testLocalNotification(){
        scheduleAlarmTimerNotification("06:16", "Hello world!!", "morning_10.m4a");
    }

    protected void testDownloadImage(){
        downloadManager.downloadFile("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298");
    }

    protected void testDownloadMultipleImage(){
        downloadManager.downloadFile("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298");
        downloadManager.downloadFile("http://192.168.20.105/assets/img/ui/quest/chapter_back.jpg");
        downloadManager.downloadFile("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298");
    }

    /**
     * A null result means the URL is not in the local cache.
     */
    protected void testCheckDownloadImage(){
        File file = downloadManager.checkLocalFileExist(Uri.parse("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298"));
        if(file == null){
            Log.d("nanoha","testCheckDownloadImage file not exist!!!");
        }else{
            Log.d("nanoha","testCheckDownloadImage file path:"+file.getAbsolutePath());
        }
    }

    /**
     * Does nothing outside the Amazon build.
     */
    protected void testBuyProduct(){
        if(ZenvovexConfig.IS_AMAZON_VERSION){
            PurchasingService.purchase("com.nanoha.iap01");
        }
    }

    protected void testDeleteDownloadImage(){
        downloadManager.deleteLocalImageByUrl("http://203.0.113.10/assets/img/ui/top/bg_main.jpg?1461062298");
    }

    /**
     * Schedules an lp alarm in 70 s and a bp alarm in 80 s; both are past the one-minute floor.
     */
    protected void testLpBpPush(){
        String url1 = "nogikoijs://lpRestore?70,lp has restored,se_notification.m4a";
        testLpBpPushDetail(url1);

        String url2 = "nogikoijs://bpRestore?80,bp restored,se_notification.m4a";
        testLpBpPushDetail(url2);
    }

    protected void testPlayVideo(){
        Intent intent = new Intent(this, PlayVideoActivity.class);
        intent.putExtra("videoPath", "https://assets-stg.example/assets/movie/100101tsb5p6zp.m4v");
        startActivity(intent);
    }

    /**
     * Same parsing as the bp and lp restore commands, except that no sound is passed, so nothing
     * is preloaded.
     */
    private void testLpBpPushDetail(String url){
        String content = "";
        boolean isBpRestore;
        if(url.contains("nogikoijs://bpRestore")){
            content = url.replace("nogikoijs://bpRestore?","");
            isBpRestore = true;
        }else{
            content = url.replace("nogikoijs://lpRestore?","");
            isBpRestore = false;
        }
        if(content!=null){
            try {
                content = URLDecoder.decode(content,"utf-8");
                String[] param = content.split(",");
                if(param.length == 3){
                    int intervalSeconds = Integer.parseInt(param[0]);
                    Calendar calendar = Calendar.getInstance();
                    long currentTimeMillis = System.currentTimeMillis();
                    calendar.setTimeInMillis(currentTimeMillis);
                    calendar.add(Calendar.SECOND, intervalSeconds);

                    String notificationContent = param[1];

                    scheduleLpBpRestoreNotification(calendar,notificationContent,null,isBpRestore);
                }
            } catch (Exception e) {
                MyLog.e("nanoha","testLpBpPushDetail error:"+e);
            }
        }
    }

    /**
     * Runs the screen event parser with a two-part payload.
     */
    protected void testSendFirebaseScreenEvent(){
        String url = "nogikoijs://firebase_screen?screen1&class1";
        sendFirebaseScreenEvent(url);
    }

    protected void testSendFirebaseEvent(){
        String url = "nogikoijs://firebase_event?event_name=nogi_test_eve&p1=111&p2=222";
        sendFirebaseEvent(url);
    }

    /**
     * Sample response with a two-element firebase_event array, each element logged as its own
     * event.
     */
    protected void testSendFirebasePurchaseEvent(){
        String s = "{\"success\": true,\"status\": 0,\"firebase_event\": [{\"event_name\": \"purchase\",\"params\": {\"master_id\": \"2152\",\"type\": \"package\"}},{\"event_name\": \"buy_package\",\"params\": {\"master_id\": \"2152\",\"package_type\": \"Event\"}}]}";
        sendFirebasePurchaseEvent(s);
    }

}
