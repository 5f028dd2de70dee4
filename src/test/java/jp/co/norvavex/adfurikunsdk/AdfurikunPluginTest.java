/*
 * Robolectric tests that drive the ad plugin through the Flutter engine of a MainActivity, calling
 * its method channel as Dart would and recording every call the host sends back. The call helper
 * turns key-value pairs into an argument map, runs the main looper so replies and events arrive,
 * and returns the answers; heard checks and drains the recorded events. Assertions then read
 * AdfurikunSdk.INSTANCE and its debug helpers to confirm that settings, tracking ids and custom
 * parameters got through. The tests cover the reward, interstitial and app-open lifecycles, the
 * three view-based ad types, SDK-wide settings, and calls that must be ignored.
 */
package jp.co.norvavex.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.and.FlutterHostTest;
import jp.co.zenvovex.and.MainActivity;
import jp.co.zenvovex.android.R;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpen;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunApplicationLogSender;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.LogLevel;
import jp.tjkapp.adfurikunsdk.moviereward.StandInAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ad channel, called as the Dart side calls it, and the events it hears back. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunPluginTest {

    private static final String CHANNEL = "flutter_plugin_adfurikun";
    /**
     * Taken from the activity in start, so each test gets the engine of a freshly built activity.
     */
    private FlutterEngine engine;
    /**
     * Every call sent toward Dart, on any channel, in arrival order; only heard clears it.
     */
    private final List<MethodCall> events = new ArrayList<>();

    @Before
    public void start() {
        AppTestSupport.prepareDevice();
        // setup() runs the activity through create, start and resume, so its plugins are attached
        // before any call is made.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        // The channel argument is ignored, so events from every channel are recorded.
        engine.getDartExecutor().setDartListener((channel, call) -> events.add(call));
    }

    private List<Object> call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments alternate key and value: ("app_id", "reward", "number", 0) gives
        // {app_id=reward, number=0}. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        FlutterHostTest.Reply reply = new FlutterHostTest.Reply();
        engine.getDartExecutor().callFromDart(CHANNEL, method, new HashMap<>(arguments), reply);
        // Runs the tasks the plugin posted to the main thread, so its reply and any events are
        // recorded before the answers are read.
        ShadowLooper.idleMainLooper();
        return reply.answers;
    }

    /** The names of the events heard since the last look, each checked to carry number and app_id. */
    private List<String> heard(int number, String appId) {
        List<String> names = new ArrayList<>();
        for (MethodCall event : events) {
            Map<?, ?> args = (Map<?, ?>) event.arguments;
            assertEquals(event.toString(), number, args.get("number"));
            assertEquals(event.toString(), appId, args.get("app_id"));
            names.add(event.method);
        }
        events.clear();
        return names;
    }

    private static StandInAd ad(String appId) {
        // Null for an app id that was never initialised.
        return AdfurikunSdk.INSTANCE.getAds().get(appId);
    }

    @Test
    public void rewardLoadsPlaysReportsAndIsDestroyed() {
        // Before any load, isPrepared answers [false].
        call("init#reward", "app_id", "reward", "number", 0, "plugin_version", "1.2.0");
        assertEquals(List.of(false), call("isPrepared#reward", "app_id", "reward", "number", 0));
        call("load#reward", "app_id", "reward", "number", 1);
        // The event carries the load call's number 1, not the init call's 0.
        assertEquals(List.of("onPrepareSuccess"), heard(1, "reward"));
        assertEquals(List.of(true), call("isPrepared#reward", "app_id", "reward", "number", 1));
        call("setTrackingId#reward", "app_id", "reward", "number", 1, "tracking_id", new HashMap<>(Map.of("user", "u1")));
        assertEquals(Map.of("user", "u1"), ad("reward").getTrackingIds());
        // The plugin_version given at init ends up as the second part of the SDK's platform info.
        assertEquals("1.2.0", AdfurikunSdk.INSTANCE.getPlatformInfo().getSecond());

        call("play#reward", "app_id", "reward", "number", 1, "custom_params", new HashMap<>(Map.of("stage", "3")));
        // Copied before heard clears the list, so the third event, onAdClose, can still be checked
        // for is_rewarded.
        List<MethodCall> played = new ArrayList<>(events);
        assertEquals(List.of("onStartPlaying", "onFinishedPlaying", "onAdClose"), heard(1, "reward"));
        assertEquals(true, ((Map<?, ?>) played.get(2).arguments).get("is_rewarded"));
        assertEquals(Map.of("stage", "3"), ad("reward").getPlayedCustomParams());
        // A finished play uses up the loaded ad.
        assertFalse(ad("reward").isPrepared());

        // a play that comes before a load fails
        call("play#reward", "app_id", "reward", "number", 1);
        assertEquals(List.of("onFailedPlaying"), heard(1, "reward"));

        // A double timeout is accepted alongside the new number 2.
        call("load#reward", "app_id", "reward", "number", 2, "timeout", 5.0);
        assertEquals(List.of("onPrepareSuccess"), heard(2, "reward"));
        call("rewardCompleted#reward", "app_id", "reward", "number", 2, "bool", true);
        call("showAdPlayButton#reward", "app_id", "reward", "number", 2);
        call("clickAdPlayButton#reward", "app_id", "reward", "number", 2);
        call("notReadyAlert#reward", "app_id", "reward", "number", 2);
        // Reports are kept in call order, and a boolean argument is recorded as
        // "rewardCompleted:true".
        assertEquals(List.of("rewardCompleted:true", "showAdPlayButton", "clickAdPlayButton", "notReadyAlert"),
                ((AdfurikunMovieReward) ad("reward")).getReports());
        // notReadyAlert also shows this toast.
        assertEquals("広告の準備ができていません", ShadowToast.getTextOfLatestToast());

        // After destroy, a load produces no event and isPrepared is false; only a new init under
        // number 3 makes loading work again.
        call("destroy#reward", "app_id", "reward", "number", 2);
        call("load#reward", "app_id", "reward", "number", 2);
        assertEquals(List.of(false), call("isPrepared#reward", "app_id", "reward", "number", 2));
        assertEquals(List.of(), heard(2, "reward"));
        call("init#reward", "app_id", "reward", "number", 3);
        call("load#reward", "app_id", "reward", "number", 3);
        assertEquals(List.of("onPrepareSuccess"), heard(3, "reward"));
    }

    @Test
    public void interstitialAndAppOpenAdsLoadAndPlay() {
        call("init#interstitial", "app_id", "inter", "number", 4);
        call("setTrackingId#interstitial", "app_id", "inter", "number", 4, "tracking_id", new HashMap<>(Map.of("k", "v")));
        assertEquals(Map.of("k", "v"), ad("inter").getTrackingIds());
        assertEquals(List.of(false), call("isPrepared#interstitial", "app_id", "inter", "number", 4));
        call("load#interstitial", "app_id", "inter", "number", 4);
        assertEquals(List.of(true), call("isPrepared#interstitial", "app_id", "inter", "number", 4));
        call("play#interstitial", "app_id", "inter", "number", 4);
        // Events collect until heard is called, so the load's onPrepareSuccess comes before the
        // three play events.
        assertEquals(List.of("onPrepareSuccess", "onStartPlaying", "onFinishedPlaying", "onAdClose"), heard(4, "inter"));
        call("destroy#interstitial", "app_id", "inter", "number", 4);
        call("load#interstitial", "app_id", "inter", "number", 4);
        assertEquals(List.of(), heard(4, "inter"));

        call("init#appopenad", "app_id", "open", "number", 5, "app_logo_icon_name", "btn_top");
        // The icon name "btn_top" is resolved to the drawable resource id.
        assertEquals(R.drawable.btn_top, ((AdfurikunAppOpen) ad("open")).getAppLogoIconId());
        assertEquals(List.of(false), call("isPrepared#appopenad", "app_id", "open", "number", 5));
        call("load#appopenad", "app_id", "open", "number", 5, "timeout", 3.0);
        assertEquals(List.of(true), call("isPrepared#appopenad", "app_id", "open", "number", 5));
        call("play#appopenad", "app_id", "open", "number", 5);
        assertEquals(List.of("onPrepareSuccess", "onStartPlaying", "onFinishedPlaying", "onAdClose"), heard(5, "open"));
        call("destroy#appopenad", "app_id", "open", "number", 5);
        call("load#appopenad", "app_id", "open", "number", 5);
        assertEquals(List.of(), heard(5, "open"));
    }

    @Test
    public void adViewsOfEachTypeShowTheirAd() {
        // Each row is a channel suffix and an event prefix: {"banner", "Banner"} gives view type
        // "jp.co.norvavex.adfurikunflutter/banner" and events such as "onBannerLoadFinish".
        String[][] types = {{"nativead", "NativeAd"}, {"rectangle", "Rectangle"}, {"banner", "Banner"}};
        // Raised once per type, so the three views get ids and numbers 10, 11 and 12.
        int number = 10;
        for (String[] type : types) {
            String appId = type[0] + "-app";
            // The number doubles as the platform view id and as the "number" argument.
            PlatformView view = engine.getPlatformViewsController().createView("jp.co.norvavex.adfurikunflutter/" + type[0], number,
                    new HashMap<>(Map.of("app_id", appId, "number", number)));
            assertNotNull(type[0], view);
            // each call is answered, so the Dart side's await ends
            List<Object> done = java.util.Collections.singletonList(null);
            assertEquals(done, call("init#" + type[0], "app_id", appId, "number", number));
            assertEquals(done, call("setTrackingId#" + type[0], "app_id", appId, "number", number, "tracking_id", new HashMap<>(Map.of("t", "1"))));
            assertEquals(Map.of("t", "1"), ad(appId).getTrackingIds());

            // A play before any load must produce the ViewPlayFail event checked below.
            call("play#" + type[0], "app_id", appId, "number", number);
            assertEquals(done, call("load#" + type[0], "app_id", appId, "number", number, "custom_params", new HashMap<>(Map.of("p", "q"))));
            assertEquals(done, call("play#" + type[0], "app_id", appId, "number", number));
            String on = "on" + type[1];
            assertEquals(List.of(on + "ViewPlayFail", on + "LoadFinish", on + "ViewPlayStart", on + "ViewPlayFinish"), heard(number, appId));
            // Parameters given at load are the ones recorded when the ad plays.
            assertEquals(Map.of("p", "q"), ad(appId).getPlayedCustomParams());
            FrameLayout container = (FrameLayout) view.getView();
            // The container holds only the ad view, so its first child is the one to click.
            assertEquals(1, container.getChildCount());
            View adView = container.getChildAt(0);
            adView.performClick();
            assertEquals(List.of(on + "ViewClicked"), heard(number, appId));

            // a call for another app id is not this view's
            call("load#" + type[0], "app_id", "other", "number", number);
            assertEquals(done, call("destroy#" + type[0], "app_id", appId, "number", number));
            call("load#" + type[0], "app_id", appId, "number", number);
            assertEquals(List.of(), heard(number, appId));
            number++;
        }
    }

    @Test
    public void settingsReachTheSdk() {
        // Each setting goes to the SDK singleton and is read back below.
        call("setChildDirected", "bool", true);
        call("setUserConsent", "bool", false);
        call("setGoogleFamiliesPolicy", "bool", true);
        call("applicationIsForChild");
        call("setSoundState", "bool", false);
        call("setTestMode", "bool", true);
        call("setDebugMode", "bool", true);
        call("setRegion", "string", "JAPAN");
        call("sendApplicationLog", "application_log", "launch", "app_id", "a1");
        // The non-string entry 7 is dropped, leaving ["a1", "a2"].
        call("logApplicationLaunched", "app_ids", List.of("a1", 7, "a2"), "user_id", "u9");
        call("forceSendEvent");
        call("setAdNetworkInformation", "app_id", "a1", "ad_network_information", new HashMap<>(Map.of("net", "on")));
        AdfurikunSdk sdk = AdfurikunSdk.INSTANCE;
        assertEquals(true, sdk.getChildDirected());
        assertEquals(false, sdk.getHasUserConsent());
        assertEquals(true, sdk.getGoogleFamiliesPolicy());
        assertTrue(sdk.getApplicationForChild());
        assertFalse(sdk.getSoundState());
        assertTrue(sdk.getTestMode());
        // setDebugMode(true) appears as the VERBOSE log level.
        assertEquals(LogLevel.VERBOSE, sdk.getLogLevel());
        assertEquals(AdfurikunSdk.Region.JAPAN, sdk.getRegion());
        assertTrue(AdfurikunApplicationLogSender.INSTANCE.getSentLogs().contains(new kotlin.Pair<>("launch", "a1")));
        assertEquals(List.of("a1", "a2"), sdk.getLaunchedAppIds());
        assertEquals("u9", sdk.getLaunchedUserId());
        assertEquals(Map.of("net", "on"), AdfurikunDebugUtility.INSTANCE.getAdNetworkInformation().get("a1"));

        // Read before the clearing calls below; forceSendEvent has already made it positive.
        int sent = AdfurikunDebugUtility.INSTANCE.getSentEvents();
        call("clearAdNetworkInformation", "app_id", "a1");
        call("resetFrequency");
        call("removeAllCaches");
        call("setRegion", "string", "MARS");
        assertFalse(AdfurikunDebugUtility.INSTANCE.getAdNetworkInformation().containsKey("a1"));
        assertTrue(AdfurikunDebugUtility.INSTANCE.getFrequencyResets() > 0);
        assertTrue(AdfurikunDebugUtility.INSTANCE.getCacheRemovals() > 0);
        assertTrue(sent > 0);
        // The unknown region "MARS" leaves the earlier JAPAN setting in place.
        assertEquals(AdfurikunSdk.Region.JAPAN, sdk.getRegion());
        assertEquals(List.of(AdfurikunSdk.VERSION), call("version"));
        // A method the plugin does not know is answered "notImplemented".
        assertEquals(List.of("notImplemented"), call("unknownMethod"));
    }

    @Test
    public void callsForUnknownOrMissingAppIdsDoNothing() {
        // Calls for an app id that was never initialised do nothing and send no event.
        call("load#reward", "app_id", "never", "number", 0);
        call("play#interstitial", "app_id", "never", "number", 0);
        assertEquals(List.of(false), call("isPrepared#appopenad", "app_id", "never", "number", 0));
        // An init with no app_id, a negative number or a blank app id creates no ad; "r" is
        // missing from getAds for this reason.
        call("init#reward", "number", 0);
        call("init#reward", "app_id", "r", "number", -1);
        call("init#interstitial", "app_id", " ", "number", 1);
        call("load#reward", "number", 0);
        // No view was created for number 99, so this load reaches nothing.
        call("load#nativead", "app_id", "never", "number", 99);
        assertEquals(List.of(), events);
        assertFalse(AdfurikunSdk.INSTANCE.getAds().containsKey("r"));
    }
}
