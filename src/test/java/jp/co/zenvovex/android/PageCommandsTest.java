package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.manager.SoundManager;
import jp.co.zenvovex.android.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The game page's commands for sound, screen and analytics, in both web-view variants. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AppTestSupport.RecordingWebView.class, AppTestSupport.RecordingAnalytics.class},
        instrumentedPackages = "com.google.firebase.analytics")
public class PageCommandsTest {

    // The name pattern {0} labels each run with its activity class, so a failure shows which
    // variant broke.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // There are two rows, so every test runs for MainActivityWebView and again for
        // MainActivityCross.
        return Arrays.asList(new Object[][] {{MainActivityWebView.class}, {MainActivityCross.class}});
    }

    // The activity class for this run; tests also use it to build extra activities and to choose
    // the expected category (0 or 1) and mail type.
    private final Class<? extends MainActivity> screen;
    // Rebuilt before each test, so no player, pool or preference state from an earlier test is
    // expected to carry over.
    private GamePage page;

    public PageCommandsTest(Class<? extends MainActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void logIn() throws Exception {
        page = GamePage.loggedIn(screen);
    }

    @After
    public void stopServer() {
        // Stopping the page's server keeps one test's server from running on into the next test.
        page.server.stop();
    }

    /** Opens the command and checks that the page is told it has run. */
    private void run(String url) {
        // Clearing first makes the last-element check below, and any later contains check, see
        // only this command's scripts.
        page.scripts().clear();
        page.open(url);
        // get(size - 1) on an empty list throws, so a command that sent no script at all also
        // fails here.
        assertEquals("Native.callEnd()", page.scripts().get(page.scripts().size() - 1));
    }

    private String playing() throws ReflectiveOperationException {
        // Reads the sound manager's field by name through page.sound; the cast assumes it holds a
        // String or null.
        return (String) page.sound("currentPlayMediaName");
    }

    private File soundFile(String name) {
        // Builds the path a fetched sound is saved under, e.g. bgm_event gives
        // soundFolderPath/bgm_event.m4a.
        return new File(SoundManager.soundFolderPath, name + ".m4a");
    }

    @Test
    public void bgmPlaysBuiltInOrFetchedMusicOnce() throws Exception {
        // bgm_quest plays without any download, and the player is set to loop.
        run("nogikoijs://playBGM?bgm_quest");
        ShadowMediaPlayer player = page.player();
        assertEquals("bgm_quest", playing());
        assertTrue(((android.media.MediaPlayer) page.sound("mp")).isLooping());
        // The player starts only after its prepared listener fires, so the STARTED check must
        // follow this call.
        player.invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Asking for the track that is already playing keeps the same player instead of building a
        // new one.
        run("nogikoijs://playBGM?bgm_quest");
        assertSame(player, page.player());

        run("nogikoijs://volume?bgm?0.5");
        assertEquals(0.5f, page.player().getLeftVolume(), 0.001f);

        // bgm_event is fetched from /assets/sound/bgm_event.m4a and written into the sound folder
        // before it plays.
        run("nogikoijs://playBGM?bgm_event");
        page.waitForRequest("/assets/sound/bgm_event.m4a");
        AppTestSupport.idleUntil(() -> soundFile("bgm_event").exists(), 20000);
        assertEquals("bgm_event", playing());
        // The new player reads the downloaded file, not a bundled resource.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(soundFile("bgm_event").getPath())), page.player().getDataSource());
        assertEquals(0.5f, page.player().getLeftVolume(), 0.001f);

        run("nogikoijs://stopBGM");
        // Stopping the BGM leaves no player at all.
        assertNull(page.player());
    }

    @Test
    public void soundEffectsVoicesAndLoads() throws Exception {
        // se_close is a raw resource: the pool plays it only once the test reports the load as
        // done.
        run("nogikoijs://playSE?se_close");
        ShadowSoundPool pool = page.soundPool();
        pool.notifyResourceLoaded(R.raw.se_close, true);
        assertTrue(pool.wasResourcePlayed(R.raw.se_close));

        // morning_10 has no raw resource, so it is downloaded first and then played from its file
        // path.
        run("nogikoijs://playSE?morning_10");
        AppTestSupport.idleUntil(() -> soundFile("morning_10").exists(), 20000);
        pool.notifyPathLoaded(soundFile("morning_10").getPath(), true);
        assertTrue(pool.wasPathPlayed(soundFile("morning_10").getPath()));

        run("nogikoijs://playBGM?bgm_main");
        // A voice takes over the media player; while it plays, the current BGM name is null.
        run("nogikoijs://playVoice?morning_10");
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(soundFile("morning_10").getPath())), page.player().getDataSource());
        assertNull(playing());
        // On completion the page gets Sound.voiceEnd() and the BGM that was playing before,
        // bgm_main, resumes.
        page.player().invokeCompletionListener();
        assertTrue(page.scripts().contains("Sound.voiceEnd()"));
        assertEquals("bgm_main", playing());

        run("nogikoijs://playVoice?morning_10");
        // stopVoice releases the player instead of resuming the BGM.
        run("nogikoijs://stopVoice");
        assertNull(page.player());

        // loadSound answers Sound.loadComplete with 1 when the file arrives and with 0 for a name
        // that cannot be loaded.
        run("nogikoijs://loadSound?bgm_event");
        page.waitForScript("Sound.loadComplete('bgm_event', 1)");
        run("nogikoijs://loadSound?no_such_sound");
        page.waitForScript("Sound.loadComplete('no_such_sound', 0)");
    }

    @Test
    public void soundSwitchesAreRememberedAndObeyed() throws Exception {
        // With SE switched off nothing is loaded into the pool, so reporting the resource as
        // loaded is expected to throw.
        run("nogikoijs://setSePlay?0");
        run("nogikoijs://playSE?se_popup");
        ShadowSoundPool pool = page.soundPool();
        assertThrows(IllegalArgumentException.class, () -> pool.notifyResourceLoaded(R.raw.se_popup, true));
        run("nogikoijs://setSePlay?1");
        run("nogikoijs://playSE?se_popup");
        page.soundPool().notifyResourceLoaded(R.raw.se_popup, true);
        assertTrue(page.soundPool().wasResourcePlayed(R.raw.se_popup));

        run("nogikoijs://setVoicePlay?0");
        // With voice switched off no player is created, and getValue's default of true shows that
        // false was really written.
        run("nogikoijs://playVoice?morning_10");
        assertNull(page.player());
        assertFalse(Util.getValue(page.activity, "KEY_VOICE_IS_PLAY", true));

        run("nogikoijs://playBGM?bgm_live");
        // Switching BGM off stops the current track, and a later playBGM is ignored.
        run("nogikoijs://setBgmPlay?0");
        assertNull(page.player());
        run("nogikoijs://playBGM?bgm_live");
        assertNull(page.player());
        // Switching it back on plays bgm_main, not the bgm_live that was asked for while off; the
        // default false proves true was stored.
        run("nogikoijs://setBgmPlay?1");
        assertEquals("bgm_main", playing());
        assertTrue(Util.getValue(page.activity, "KEY_BGM_IS_PLAY", false));

        AudioManager audio = page.activity.getSystemService(AudioManager.class);
        // 1 sends sound to the ear speaker (speakerphone off); 0 turns the speakerphone on.
        run("nogikoijs://setPlayAtEarSpeaker?1");
        assertFalse(audio.isSpeakerphoneOn());
        run("nogikoijs://setPlayAtEarSpeaker?0");
        assertTrue(audio.isSpeakerphoneOn());

        // the sound folder is cleared at login once it is more than 30 days old
        File kept = soundFile("kept");
        assertTrue(kept.createNewFile());
        // 29 days is 29 * 24 * 3600 * 1000 = 2,505,600,000 ms; the L suffix keeps the product in
        // long, since it is larger than the int maximum of 2,147,483,647.
        Util.saveValue(page.activity, "pre_del_sound_folder_time", System.currentTimeMillis() - 29L * 24 * 3600 * 1000);
        run("nogikoijs://relogin");
        assertTrue(kept.exists());
        Util.saveValue(page.activity, "pre_del_sound_folder_time", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        run("nogikoijs://relogin");
        assertFalse(kept.exists());
        assertTrue(new File(SoundManager.soundFolderPath).isDirectory());
    }

    @Test
    public void menuAndBadges() {
        MainActivity main = page.activity;
        // A count shows as its number on a visible badge.
        run("nogikoijs://talkCount?5");
        assertEquals(View.VISIBLE, main.talkCountView.getVisibility());
        assertEquals("5", main.talkCountView.getText().toString());
        // Counts above 99 show as 99+, e.g. 120, and switch the badge to the talk_count_more
        // background.
        run("nogikoijs://talkCount?120");
        assertEquals("99+", main.talkCountView.getText().toString());
        assertEquals(R.drawable.talk_count_more, shadowOf(main.talkCountView.getBackground()).getCreatedFromResId());
        // The gacha mark takes priority: while it shows, the talk badge stays hidden even when its
        // count changes to 7.
        run("nogikoijs://newGacha?1");
        assertEquals(View.VISIBLE, main.gachaMarkView.getVisibility());
        assertEquals(View.GONE, main.talkCountView.getVisibility());
        run("nogikoijs://talkCount?7");
        assertEquals(View.GONE, main.talkCountView.getVisibility());
        // Hiding the gacha mark brings back the talk badge with its last count; a count of 0 then
        // hides it.
        run("nogikoijs://newGacha?0");
        assertEquals(View.GONE, main.gachaMarkView.getVisibility());
        assertEquals(View.VISIBLE, main.talkCountView.getVisibility());
        run("nogikoijs://talkCount?0");
        assertEquals(View.GONE, main.talkCountView.getVisibility());

        run("nogikoijs://setLessonCampaignDisplay?1");
        assertEquals(View.VISIBLE, main.lessonSuccessView.getVisibility());
        run("nogikoijs://setLessonCampaignDisplay?0");
        assertEquals(View.GONE, main.lessonSuccessView.getVisibility());

        // Six comma-separated flags map in order to button1 through button6, with 0 disabling a
        // button.
        run("nogikoijs://setMenuStatus?0,1,1,0,1,1");
        assertEquals(List.of(false, true, true, false, true, true), List.of(main.button1.isEnabled(), main.button2.isEnabled(),
                main.button3.isEnabled(), main.button4.isEnabled(), main.button5.isEnabled(), main.button6.isEnabled()));

        // Hiding uses INVISIBLE, so the menu keeps its layout space, and the footer image stays
        // shown.
        run("nogikoijs://hideMenuBar?1");
        assertEquals(View.INVISIBLE, main.menuView.getVisibility());
        assertEquals(View.VISIBLE, main.footerImageView.getVisibility());
        run("nogikoijs://hideMenuBar?0");
        assertEquals(View.VISIBLE, main.menuView.getVisibility());
    }

    @Test
    public void dialogsAndDeviceCommands() throws Exception {
        // Title and message are URL-encoded separately and joined by &; the dialog shows them
        // decoded.
        run("nogikoijs://messageBox?" + URLEncoder.encode("お知らせ", "UTF-8") + "&" + URLEncoder.encode("メンテナンス終了", "UTF-8"));
        AlertDialog box = AppTestSupport.latestAlert();
        assertEquals("お知らせ", shadowOf(box).getTitle());
        assertEquals("メンテナンス終了", shadowOf(box).getMessage());

        run("nogikoijs://version");
        // The version callback carries versionName, versionCode and os in one query-style string.
        assertTrue(page.scripts().contains("Native.versionCallback('versionName=2.8.4&versionCode=145&os=android');"));

        ConnectivityManager cm = page.activity.getSystemService(ConnectivityManager.class);
        // The active network's type decides the answer: Wi-Fi gives Native.wifi(1) and mobile
        // gives Native.wifi(0).
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run("nogikoijs://is_wifi");
        assertTrue(page.scripts().contains("Native.wifi(1);"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        run("nogikoijs://is_wifi");
        assertTrue(page.scripts().contains("Native.wifi(0);"));

        run("nogikoijs://copy?invite-code-42");
        ClipboardManager clipboard = page.activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        run("nogikoijs://vibrate");
        // A vibrate command runs the vibrator for 100 ms.
        assertEquals(100, ((ShadowVibrator) shadowOf(page.activity.getSystemService(android.os.Vibrator.class))).getMilliseconds());

        // The keep-screen-on choice is remembered: an activity built afterwards has the window
        // flag too.
        run("nogikoijs://keepScreenOn?1");
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivity next = Robolectric.buildActivity(screen).setup().get();
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        run("nogikoijs://keepScreenOn?0");
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String body = URLEncoder.encode("v=[:version] m=[:model] e=[:environment] s=[:storage]", "UTF-8");
        // The address is percent-encoded and split from subject= by ?, while body= follows after
        // &.
        run("nogikoijs://mail?to=support%40game.example?subject=" + URLEncoder.encode("問い合わせ", "UTF-8") + "&body=" + body);
        Intent mail = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@game.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The version text is followed by type 0 for MainActivityWebView and type 1 for the other
        // screen.
        String type = screen == MainActivityWebView.class ? " type 0" : " type 1";
        // Model and OS release are quoted because Build.MODEL may hold regex characters; storage
        // must be a whole number of MB.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).matches(
                "v=2\\.8\\.4" + type + " m=" + java.util.regex.Pattern.quote(Build.MODEL + ", " + Build.VERSION.RELEASE) + " e=\\S+ s=\\d+MB"));
        // a mail with no subject
        run("nogikoijs://mail?to=support%40game.example?subject=&body=hello");
        mail = shadowOf(page.activity).getNextStartedActivity();
        // An empty subject arrives as an empty string, not null.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageAndSessionCommands() throws Exception {
        // clearWebCache clears the cache exactly once, measured against the count before the
        // command.
        int clears = page.cacheClears();
        run("nogikoijs://clearWebCache");
        assertEquals(clears + 1, page.cacheClears());

        // Relogin sends a second n_login request, on top of the one made by logIn.
        run("nogikoijs://relogin");
        page.waitForRequest("/api/n_login");
        AppTestSupport.idleUntil(() -> page.server.requests("/api/n_login").size() == 2, 20000);

        run("nogikoijs://getCurrentWebViewCategory");
        // The category callback starts with a lowercase native, unlike the other callbacks, and
        // gives 0 for MainActivityWebView and 1 for the other screen.
        assertTrue(page.scripts().contains(screen == MainActivityWebView.class
                ? "native.requestWebViewCategoryCallback(0)" : "native.requestWebViewCategoryCallback(1)"));

        run("nogikoijs://changeWebView");
        // changeWebView sends the page nothing besides callEnd.
        assertEquals(List.of("Native.callEnd()"), page.scripts());

        SharedPreferences pref = page.activity.getSharedPreferences("nokikoi_pref", Context.MODE_PRIVATE);
        run("nogikoijs://setLocalCacheSwitch?1");
        assertTrue(pref.getBoolean("KEY_LOCAL_CACHE_USE_SWITCH", false));
        run("nogikoijs://setLocalCacheSwitch?0");
        assertFalse(pref.getBoolean("KEY_LOCAL_CACHE_USE_SWITCH", true));
        // A period of 0 is not stored, so the earlier 7 remains.
        run("nogikoijs://setLocalCacheDeletePeriod?7");
        run("nogikoijs://setLocalCacheDeletePeriod?0");
        assertEquals(7, pref.getInt("KEY_LOCAL_CACHE_FOLDER_DELETE_PERIOD", 0));

        // In both variants the new page is a MainActivityWebView; it carries the user id and the
        // main URL plus the fragment, and the current activity finishes.
        run("nogikoijs://openUrlInNewPage?#mypage");
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MainActivityWebView.class.getName(), opened.getComponent().getClassName());
        assertEquals("100001", opened.getStringExtra("userId"));
        assertEquals(GamePage.mainUrl(page.server) + "#mypage", opened.getStringExtra("jumpUrl"));
        assertTrue(page.activity.isFinishing());
        // the new page opens logged in as the same user
        MainActivity newPage = Robolectric.buildActivity(MainActivityWebView.class, opened).setup().get();
        // The new activity loads the jump URL directly.
        assertEquals(GamePage.mainUrl(page.server) + "#mypage", shadowOf(((MainActivityWebView) newPage).webView).getLastLoadedUrl());
        // The count stays at two (logIn plus relogin), so opening the new page does not log in
        // again.
        assertEquals(2, page.server.requests("/api/n_login").size());

        MainActivity other = Robolectric.buildActivity(screen).setup().get();
        assertNotSame(page.activity, other);
        // appClose is passed to overrideUrlLoading directly and finishes that separate activity.
        other.overrideUrlLoading("nogikoijs://appClose");
        assertTrue(other.isFinishing());
    }

    @Test
    public void analyticsReachFirebaseAndAdjust() throws Exception {
        // The whole argument is encoded: event_name names the event and each other pair becomes a
        // parameter in the recorded event.
        run("nogikoijs://firebase_event?" + URLEncoder.encode("event_name=stage_clear&stage=3&rank=S", "UTF-8"));
        // For firebase_screen the first value is the screen name and the second is the screen
        // class.
        run("nogikoijs://firebase_screen?" + URLEncoder.encode("gacha&GachaPage", "UTF-8"));
        run("nogikoijs://firebase_user_property?" + URLEncoder.encode("level&12", "UTF-8"));
        assertEquals(List.of("event stage_clear {rank=S, stage=3}", "screen gacha GachaPage", "property level=12"),
                AppTestSupport.RecordingAnalytics.received);

        // An Adjust event is a token that may be followed by key=value callback parameters; an
        // empty value, as in stage=, is still accepted.
        run("nogikoijs://adjust_event?abc123");
        run("nogikoijs://adjust_event?def456&stage=3&rank=S");
        // a parameter with no value
        run("nogikoijs://adjust_event?ghi789&stage=&rank=A");
        // Waits until the sent Adjust packages contain each listed string.
        AppTestSupport.waitForAdjustPackages("abc123", "def456", "callback_params", "rank", "ghi789");
    }
}
