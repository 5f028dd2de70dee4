/*
 * Fills in MainActivity's web-view hooks with a Crosswalk XWalkView. onCreate enables cookies in
 * both the platform and Crosswalk cookie stores, builds the views through initView, and then
 * starts loginOrJumpPage, which relies on loadUrl here. initWebView extends the user agent, can
 * answer requests from files that downloadManager already holds, and hands nogikoijs URLs back to
 * the activity. Footer buttons and the back key are passed to page JavaScript. Screenshots are
 * read from the TextureView that Crosswalk draws into.
 */
package jp.co.zenvovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.zenvovex.android.util.AndroidBug5497Workaround;
import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.Util;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;
import org.xwalk.core.internal.XWalkViewBridge;

public class MainActivityCross extends MainActivity {

    /**
     * Set in initWebView. loadUrl, sendJS, onKeyDown and the footer listener use it without a null
     * check, so initView must have run before any of them.
     */
    XWalkView webView;

    /**
     * Crosswalk's own cookie store, kept alongside the platform CookieManager. synCookies writes
     * each cookie into both stores.
     */
    private XWalkCookieManager mCookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i("nanoha", "--------------This is cross web view -----------------");
        setContentView(R.layout.activity_main_cross);
        AndroidBug5497Workaround.assistActivity(this);

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Below API 21 the platform cookie manager needs a CookieSyncManager instance to exist
        // before it syncs cookies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);
        mCookieManager = new XWalkCookieManager();
        mCookieManager.setAcceptCookie(true);
        mCookieManager.setAcceptFileSchemeCookies(true);
        // Must come before loginOrJumpPage, because page loads go through webView, which initView
        // creates.
        initView();

        loginOrJumpPage();
    }

    /**
     * The back key is consumed and forwarded to the page as Native.pressBackKey(), except on
     * youtube.com pages, where the base class handles it. All other keys go to the base class
     * unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MyLog.i("nanoha", "press back key");
            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("youtube.com/")) {
                return super.onKeyDown(keyCode, event);
            }
            sendJS("Native.pressBackKey();");
            MyLog.i("nanoha", "current url:" + webView.getUrl());
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Type 2 switches button5 to the gacha image. Type 3 also switches button1 to the top image,
     * but only when both buttons exist. Any other type leaves the images as they are.
     */
    @Override
    protected void updateMenuButtonType(int type) {
        if (type == 2) {
            if (button5 != null) {
                button5.setImageResource(R.drawable.btn_gacha);
            }
        }
        if (type == 3) {
            if (button5 != null && button1 != null) {
                button5.setImageResource(R.drawable.btn_gacha);
                button1.setImageResource(R.drawable.btn_top);
            }
        }
    }

    /**
     * The base initView must already have bound button1 to button6, since they are used here
     * without null checks. initWebView runs last so the listeners are attached before the page
     * view exists.
     */
    @Override
    protected void initView() {
        super.initView();
        loginOverlayView = findViewById(R.id.loginOverlayView);
        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);
        button5.setOnClickListener(onClickListener);
        button6.setOnClickListener(onClickListener);

        initWebView();
    }

    @Override
    protected void loadUrl(String url) {
        webView.load(url, null);
    }

    /**
     * Every button plays a sound first. Buttons 1, 3 and 5 pass their own number to
     * Native.clickFooter, button 2 reloads the page, and buttons 4 and 6 call functions on a
     * lowercase native object in the page.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            switch (v.getId()) {
                case R.id.button1:
                    soundManager.playSound("se_normal");
                    webView.evaluateJavascript("Native.clickFooter(1);",null);
                    break;
                case R.id.button2:
                    soundManager.playSound("se_main");
                    webView.reload(XWalkView.RELOAD_NORMAL);
                    break;
                case R.id.button3:
                    soundManager.playSound("se_normal");
                    webView.evaluateJavascript("Native.clickFooter(3);",null);
                    break;
                case R.id.button4:
                    soundManager.playSound("se_main");
                    webView.evaluateJavascript("native.openMember()",null);
                    break;
                case R.id.button5:
                    soundManager.playSound("se_normal");
                    webView.evaluateJavascript("Native.clickFooter(5);",null);
                    break;
                case R.id.button6:
                    soundManager.playSound("se_main");
                    webView.evaluateJavascript("native.openMenu()",null);
                    break;
            }
        }
    };

    /**
     * Reaches Crosswalk's internal settings through the private getBridge method by reflection. If
     * the method is absent or the call fails, the stack trace is printed and the view keeps its
     * current cache mode.
     */
    public void setCacheMode(XWalkView xWalkContent){
        try{
            Method method = XWalkView.class.getDeclaredMethod("getBridge");
            method.setAccessible(true);
            XWalkViewBridge viewBridge = (XWalkViewBridge)method.invoke(xWalkContent);
            viewBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch (InvocationTargetException e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up R.id.webView, so it needs setContentView to have run first. It installs both the
     * resource client and the UI client.
     */
    public void initWebView() {
        webView = findViewById(R.id.webView);
        XWalkSettings webViewSettings = webView.getSettings();
        MyLog.d("nanoha", "initWebView webViewSettings:" + webViewSettings);
        if (webViewSettings != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager.getNetworkOperatorName();
            // A null operator name becomes unknown, so the agent keeps the form default, space,
            // operator, space, CUSTOM_USER_AGENT.
            if (operator == null) {
                operator = "unknown";
            }
            userAgent = webViewSettings.getUserAgentString();
            userAgent = userAgent + " " + operator + " " + ZenvovexConfig.CUSTOM_USER_AGENT;
            webViewSettings.setUserAgentString(userAgent);
        }
        XWalkResourceClient webViewClient = new XWalkResourceClient(webView) {

            @Override
            public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
                // When a request's URI maps to an existing local file, the file is served with the
                // MIME type from getMimeTypeByFile and UTF-8. With no file, or if opening it
                // fails, Crosswalk loads the request normally.
                if (isUseLocalCache) {
                    String url = (request.getUrl()).toString();
                    MyLog.i("nanoha", "shouldInterceptLoadRequest url:" + url);

                    Uri uri = Uri.parse(url);
                    File checkedLocalFile = downloadManager.checkLocalFileExist(uri);
                    if (checkedLocalFile != null) {
                        MyLog.i("nanoha", "find local cached file:" + checkedLocalFile.getAbsolutePath());
                        try {
                            FileInputStream fileInputStream = new FileInputStream(checkedLocalFile);
                            return createXWalkWebResourceResponse(getMimeTypeByFile(checkedLocalFile), "UTF-8", fileInputStream);
                        } catch (FileNotFoundException e) {
                            MyLog.e("nanoha", "shouldInterceptLoadRequest error:"+e);
                        }
                    }

                }
                return super.shouldInterceptLoadRequest(view, request);
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);

            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                MyLog.i("nanoha", "onLoadFinished:" + url);

                // Runs only for the first load that finishes while loadingHomePage is set.
                // Clearing the flag first means later page loads skip this block.
                if (loadingHomePage) {
                    loadingHomePage = false;
                    String code = Util.getValue(MainActivityCross.this, "pre_registration_code", null);
                    String registerFlag = Util.getValue(MainActivityCross.this, "pre_registration_type", null);
                    MyLog.d("nanoha", "pre-registration code:" + code);
                    // A missing or empty code skips the send. The two keys are cleared only when a
                    // code was found.
                    if (code != null && code.length() > 0) {

                        sendPreRegistrationCodeToServer(code, registerFlag);
                        Util.saveValue(MainActivityCross.this, "pre_registration_code", null);  //after first try, remove the stored values
                        Util.saveValue(MainActivityCross.this, "pre_registration_type", null);

                    }
                    // The delayed message and the network receiver registration happen on every
                    // home-page completion, whether or not a code was sent.
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_UNSEND_RECEIPT, 3000);

                    registNetworkReceiver();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                MyLog.d("nanoha", "!!!!!shouldOverrideUrlLoading url:" + url);
                // URLs starting with nogikoijs are never loaded; the activity handles them.
                // Returning false lets every other URL load in the view.
                if (url != null && url.startsWith("nogikoijs")) {
                    MainActivityCross.this.overrideUrlLoading(url);
                    return true;
                }
                return false;
            }
        };
        webView.setResourceClient(webViewClient);
        // Runs once at setup, so the view starts each session without its HTTP cache.
        webView.clearCache(true);
        XWalkUIClient wkUIClient = new XWalkUIClient(webView){

            @Override
            public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
                // Hides the menu while page content is fullscreen and shows it again when
                // fullscreen ends.
                if(enterFullscreen){
                    menuView.setVisibility(View.GONE);
                }else{
                    menuView.setVisibility(View.VISIBLE);
                }

            }
        };
        webView.setUIClient(wkUIClient);
    }

    @Override
    protected void sendJS(String js) {
        // Any exception from evaluation is logged and dropped, so callers never see it.
        try {
            webView.evaluateJavascript(js,null);
        }catch (Exception e){
            MyLog.e("nanoha", "crosswalkview send js error:"+e.getMessage());
        }
    }

    @Override
    protected void clearWebViewCache() {
        webView.clearCache(true);
    }

    /**
     * Clears platform session cookies before writing the new cookie and syncing, then writes the
     * same cookie into the Crosswalk store.
     */
    @Override
    public void synCookies(Context context, String url, String cookie) {
        CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(url, cookie);
        CookieSyncManager.getInstance().sync();

        mCookieManager.setCookie(url, cookie);
    }

    @Override
    protected void clearWebView() {
        if(webView != null){
            webView.removeAllViews();
            webView.onDestroy();
        }
    }

    /**
     * Returns null when nothing below parent matches. A TextureView whose parent's class name
     * lacks XWalk is skipped and its position is not searched further.
     */
    private TextureView findXWalkTextureView(ViewGroup parent){
        int childCount = parent.getChildCount();
        View child = null;
        for (int i = 0;i<childCount;i++){ // depth-first search for a TextureView whose parent is an XWalk class
            child = parent.getChildAt(i);
            if(child instanceof TextureView){
                if(child.getParent().getClass().toString().contains("XWalk")){
                    return  (TextureView)child;
                }
            }else{
                if(child instanceof ViewGroup){
                    TextureView textureView = findXWalkTextureView((ViewGroup)child);
                    if(textureView != null){
                        return textureView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when webView is null. In the Crosswalk branch, any failure, including finding
     * no TextureView, is printed and null is returned. On success the bitmap matches webView's
     * width and height.
     */
    @Override
    protected Bitmap getViewScreenShot() {
        Bitmap screenShotBitmap = null;
        if(webView != null){
            boolean isCrossView = true;
            try {
                Class.forName("org.xwalk.core.XWalkView");
            } catch (Exception e) {
                isCrossView = false;
                e.printStackTrace();
            }
            if(isCrossView) {
                try {
                    screenShotBitmap = findXWalkTextureView(webView).getBitmap(webView.getWidth(), webView.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                //android webview screenShot
                screenShotBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenShotBitmap);
                webView.draw(canvas);
            }
        }
        return screenShotBitmap;
    }
}
