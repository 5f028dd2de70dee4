/*
 * Wraps one Google Mobile Ads AdManagerAdView and reduces its events to a small Listener. load
 * builds a new view and a new request, attaches one lazily created AdListener, and starts the
 * request. That AdListener forwards every load failure, only the first successful load, and each
 * open to whatever Listener is set when the event arrives. Call setListener before load to receive
 * the first success, because later loads do not report it again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.mediation.customevent.CustomEvent

/**
 * AdMobバナー広告のラッパークラス
 */
class AdMobBanner {

    // MARK: - Listener
    interface Listener {
        fun onLoadSuccess()
        /**
         * The code and message are taken directly from the LoadAdError.
         */
        fun onLoadFail(code: Int, message: String)
        /**
         * This is driven by onAdOpened, not by onAdClicked.
         */
        fun onClick()
    }

    // MARK: - プロパティ/変数
    private var adView: AdManagerAdView? = null
    /**
     * When this is null, events are dropped.
     */
    private var listener: Listener? = null
    /**
     * Created once and reused across loads; destroy clears it so the next load creates a new one.
     */
    private var adListener: AdListener? = null
    private var requestBuilder: AdManagerAdRequest.Builder? = null

    /**
     * Set on the first onAdLoaded. Neither destroy nor a later load clears it, so onLoadSuccess
     * fires at most once per instance.
     */
    private var loaded: Boolean = false

    /** パブリックBanner取得 */
    val bannerView: View? get() = adView

    // MARK: - 公開API
    /**
     * Bannerを破棄する
     */
    fun destroy() {
        // The view is destroyed before the reference is dropped. The Listener is kept, so
        // setListener does not have to be called again.
        adView?.destroy()
        adView = null
        adListener = null
        requestBuilder = null
    }

    /** ロードが完了しているかどうか */
    fun isPrepared(): Boolean {
        // Both parts are needed: after destroy, adView is null, so this returns false even though
        // loaded stays true.
        return adView != null && loaded
    }

    /**
     * Bannerのロード
     * @param activity BannerのActivity
     * @param unitId AdMobのUnitID（広告ID）
     * @param mediumRect trueの場合はレクタングル（MEDIUM_RECTANGLE）、falseの場合はバナー（BANNER）
     * @param withCustomEvent CustomEventを使う場合はtrue
     * @param customEventClass CustomEventのクラス（withCustomEvent == true 時必須）
     * @param customEventExtras CustomEventに属性を渡す場合のbundle（withCustomEvent == true 時に有効）
     * @param npa trueの場合は非パーソナライズド（"1"）、falseの場合はパーソナライズド（"0"）、nullの場合は指定しない
     */
    fun load(
        activity: Activity?,
        unitId: String?,
        mediumRect: Boolean = false,
        withCustomEvent: Boolean = false,
        customEventClass: Class<out CustomEvent>? = null,
        customEventExtras: Bundle? = null,
        npa: Boolean?
    ) {
        // Returns without any callback when activity is null or unitId is null or blank.
        if (activity == null || unitId.isNullOrBlank()) return
        // A new builder is made on each call, so extras from an earlier load do not carry over.
        this.requestBuilder = AdManagerAdRequest.Builder()

        // Each call creates a new view, and bannerView returns it from this point on; the view of
        // an earlier load is destroyed first.
        adView?.destroy()
        val tmpAdView = AdManagerAdView(activity)
        adView = tmpAdView
        tmpAdView.adUnitId = unitId

        // mediumRect true gives MEDIUM_RECTANGLE (300x250); false gives BANNER (320x50).
        val adSize = if (mediumRect) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER
        tmpAdView.setAdSize(adSize)

        // The listener is attached before loadAd so the first load event is not missed.
        getOrCreateAdListener()?.let { tmpAdView.adListener = it }

        // CustomEventを使う場合
        if (withCustomEvent && customEventClass != null && customEventExtras != null) {
            // All three conditions must hold; if the class or the extras are missing, the custom
            // event is skipped without notice.
            this.requestBuilder?.addCustomEventExtrasBundle(customEventClass, customEventExtras)
        }

        // npa対応
        npa?.let { isNpa ->
            val extras = Bundle()
            // npa true sends "1" and false sends "0". When npa is null, no extras bundle is added,
            // so the request has no npa key.
            extras.putString("npa", if (isNpa) "1" else "0")
            this.requestBuilder?.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        // The builder was assigned above, so it is non-null here; let only unwraps the property.
        this.requestBuilder?.let {
            tmpAdView.loadAd(it.build())
        }
    }

    /** リスナ設定 */
    fun setListener(listener: Listener?) {
        // Events read this field when they are delivered, so replacing it takes effect for the
        // next event.
        this.listener = listener
    }

    /** 総合的なイベントListener */
    private fun getOrCreateAdListener(): AdListener? {
        if (adListener == null) {
            adListener = object : AdListener() {
                // Pass-through override; nothing is forwarded to the Listener.
                override fun onAdClicked() = super.onAdClicked()
                override fun onAdClosed() = super.onAdClosed()
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // Every failure is forwarded, whatever the value of loaded.
                    listener?.onLoadFail(adError.code, adError.message)
                }
                override fun onAdImpression() = super.onAdImpression()
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // 初回ロード成功時のみ通知する
                    if (!loaded) {
                        listener?.onLoadSuccess()
                        // loaded is set after the callback, so a call to isPrepared from inside
                        // onLoadSuccess still returns false.
                        loaded = true
                    }
                }
                override fun onAdOpened() {
                    super.onAdOpened()
                    // An opened ad is reported to the Listener as a click.
                    listener?.onClick()
                }
            }
        }
        // The value is non-null here because it was assigned above; the return type is nullable
        // only by declaration.
        return adListener
    }

    /**
     * ポーズ通知
     */
    fun pause() {
        // Does nothing before load or after destroy, since adView is null then.
        adView?.pause()
    }

    /**
     * リジューム通知
     */
    fun resume() {
        // Does nothing before load or after destroy, since adView is null then.
        adView?.resume()
    }
}
