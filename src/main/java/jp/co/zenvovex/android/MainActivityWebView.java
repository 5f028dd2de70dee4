/*
 * Fills in MainActivity's web-view hooks with the platform WebView: the sibling of
 * MainActivityCross. onCreate builds the views through initView and then starts loginOrJumpPage.
 * initWebView extends the user agent, answers requests from files that downloadManager already
 * holds, and hands nogikoijs URLs back to the activity. Footer buttons and the back key are passed
 * to page JavaScript.
 */
package jp.co.zenvovex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.Util;

public class MainActivityWebView extends MainActivity {

    /**
     * Null until initWebView runs from initView. Of the methods here, only clearWebView checks it
     * for null.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i("nanoha", "--------------This is android web view -----------------");
        // The layout must be set before initView, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.activity_main);
        CookieManager.getInstance().setAcceptCookie(true);
        initView();

        loginOrJumpPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // On a YouTube page the back key gets the default handling. Any other page, including
            // a null URL before anything has loaded, sends Native.pressBackKey() to the page and
            // consumes the event.
            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("youtube.com/")) {
                return super.onKeyDown(keyCode, event);
            }
            sendJS("Native.pressBackKey();");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void updateMenuButtonType(int type) {
        // Types 2 and 3 put the gacha image on the fifth button, and type 3 also puts the top
        // image on the first. Other types leave both images unchanged.
        if (type == 2 || type == 3) {
            button5.setImageResource(R.drawable.btn_gacha);
        }
        if (type == 3) {
            button1.setImageResource(R.drawable.btn_top);
        }
    }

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
        webView.loadUrl(url);
    }

    /**
     * Each footer tap plays a sound. button2 then reloads the page; buttons 1, 3 and 5 call
     * Native.clickFooter with their index, and buttons 4 and 6 call native.openMember and
     * native.openMenu.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button1:
                    soundManager.playSound("se_normal");
                    sendJS("Native.clickFooter(1);");
                    break;
                case R.id.button2:
                    soundManager.playSound("se_main");
                    webView.reload();
                    break;
                case R.id.button3:
                    soundManager.playSound("se_normal");
                    sendJS("Native.clickFooter(3);");
                    break;
                case R.id.button4:
                    soundManager.playSound("se_main");
                    sendJS("native.openMember()");
                    break;
                case R.id.button5:
                    soundManager.playSound("se_normal");
                    sendJS("Native.clickFooter(5);");
                    break;
                case R.id.button6:
                    soundManager.playSound("se_main");
                    sendJS("native.openMenu()");
                    break;
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        webView = findViewById(R.id.webView);
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setMediaPlaybackRequiresUserGesture(false);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperatorName();
        // A null operator name becomes "unknown". An empty name is kept, which leaves two spaces
        // in a row in the user agent.
        if (operator == null) {
            operator = "unknown";
        }
        // userAgent is an inherited field, so the extended string is also kept on the base
        // activity.
        userAgent = webViewSettings.getUserAgentString() + " " + operator + " " + ZenvovexConfig.CUSTOM_USER_AGENT;
        webViewSettings.setUserAgentString(userAgent);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // With the local cache on, a request whose URL downloadManager maps to an existing
                // file is answered from that file, using getMimeTypeByFile's type and UTF-8. If
                // the file cannot be opened, the error is logged and the default handling loads
                // the request.
                if (isUseLocalCache) {
                    File checkedLocalFile = downloadManager.checkLocalFileExist(request.getUrl());
                    if (checkedLocalFile != null) {
                        try {
                            return new WebResourceResponse(getMimeTypeByFile(checkedLocalFile), "UTF-8", new FileInputStream(checkedLocalFile));
                        } catch (FileNotFoundException e) {
                            MyLog.e("nanoha", "shouldInterceptRequest error:" + e);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MyLog.i("nanoha", "onPageFinished:" + url);
                // This block runs only for a page finish while loadingHomePage is set. The flag is
                // cleared first, so later page finishes skip it.
                if (loadingHomePage) {
                    loadingHomePage = false;
                    String code = Util.getValue(MainActivityWebView.this, "pre_registration_code", null);
                    String registerFlag = Util.getValue(MainActivityWebView.this, "pre_registration_type", null);
                    // A stored pre-registration code is sent, then both stored values are cleared
                    // so the next home load does not send it again. A null or empty code sends
                    // nothing.
                    if (code != null && code.length() > 0) {
                        sendPreRegistrationCodeToServer(code, registerFlag);
                        Util.saveValue(MainActivityWebView.this, "pre_registration_code", null);
                        Util.saveValue(MainActivityWebView.this, "pre_registration_type", null);
                    }
                    // The check for unsent receipts runs 3000 ms after the home page finishes,
                    // through the activity's handler.
                    handler.sendEmptyMessageDelayed(MESSAGE_CHECK_UNSEND_RECEIPT, 3000);

                    registNetworkReceiver();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs starting with nogikoijs go to the activity and are kept from loading.
                // Returning false lets the WebView load every other URL itself.
                if (url != null && url.startsWith("nogikoijs")) {
                    MainActivityWebView.this.overrideUrlLoading(url);
                    return true;
                }
                return false;
            }
        });
        // clearCache(true) also deletes disk files, so each setup starts with no cached responses
        // besides the local files served above.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The footer menu is hidden while the page asks for a custom view and shown again
                // when that view ends.
                menuView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                menuView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void sendJS(String js) {
        try {
            // The script's result is discarded. Any exception is logged, so a failed call does not
            // reach the caller.
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            MyLog.e("nanoha", "webview send js error:" + e.getMessage());
        }
    }

    @Override
    protected void clearWebViewCache() {
        webView.clearCache(true);
    }

    @Override
    public void synCookies(Context context, String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are removed before the given cookie is set. flush then writes the cookie
        // to storage right away.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(url, cookie);
        cookieManager.flush();
    }

    @Override
    protected void clearWebView() {
        // The null check lets this run even if initWebView never ran.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }
}
